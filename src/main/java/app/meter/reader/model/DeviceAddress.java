/*
 * Holds a meter's identity as four serial bytes and two code bytes, plus flags, a sequence number,
 * two version bytes and a display label, and packs the identity into two 8-byte layouts. Equality
 * and hashing use only the serial and code bytes and the exact runtime class, so flags, sequence,
 * versions and label never affect matching.
 */
package app.meter.reader.model;

import java.io.Serializable;
import java.util.Arrays;

public abstract class DeviceAddress implements Serializable {
   public byte[] serialBytes = new byte[4];
   public byte flags;
   public int sequence;
   public byte[] codeBytes = new byte[2];
   public byte versionMajor;
   public byte versionMinor;
   public String label;

   // serial bytes, code bytes, then two 0xFF padding bytes
   public byte[] packSerialFirst() {
      return new byte[] { this.serialBytes[0], this.serialBytes[1], this.serialBytes[2], this.serialBytes[3], this.codeBytes[0], this.codeBytes[1], -1, -1 };
   }

   // code bytes, serial bytes, then both version bytes
   public byte[] packCodeFirst() {
      return new byte[] { this.codeBytes[0], this.codeBytes[1], this.serialBytes[0], this.serialBytes[1], this.serialBytes[2], this.serialBytes[3], this.versionMajor, this.versionMinor };
   }

   /**
    * Different subclasses never compare equal, even when their serial and code bytes are
    * identical.
    */
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (other != null && this.getClass() == other.getClass()) {
         DeviceAddress that = (DeviceAddress)other;
         if (!Arrays.equals(this.serialBytes, that.serialBytes)) {
            return false;
         } else {
            return Arrays.equals(this.codeBytes, that.codeBytes);
         }
      } else {
         return false;
      }
   }

   public int hashCode() {
      int thisCodeHash = Arrays.hashCode(this.serialBytes);
      // Hashes the same two arrays that equals compares, so equal addresses always get equal hash
      // codes.
      return thisCodeHash * 31 + Arrays.hashCode(this.codeBytes);
   }

   public String toString() {
      // Returns the label unchanged, which is null until a subclass or caller sets it.
      return this.label;
   }
}
