/*
 * Lookup key combining an optional device type with a unit, a function byte, a storage number, a
 * tariff and a sub-unit, meant for hash maps. The constructor without a device leaves it null, and
 * the copy constructor retargets an existing key to a given device. A key can therefore be looked
 * up both generically and per device.
 */
package f.b.b.match;

import app.telegram.decode.DeviceType;
import meter.decode.values.Unit;

public class CodeKey {
   /**
    * Null means the key is not tied to a device type.
    */
   public final DeviceType device;
   private final byte function;
   private final Unit description;
   private final int storageNumber;
   private final int tariff;
   private final int subUnit;

   /**
    * The resulting key matches only other keys whose device is also null.
    */
   public CodeKey(Unit description, byte function, int storageNumber, int tariff, int subUnit) {
      this((DeviceType)null, description, function, storageNumber, tariff, subUnit);
   }

   public CodeKey(DeviceType device, Unit description, byte function, int storageNumber, int tariff, int subUnit) {
      this.device = device;
      this.description = description;
      this.function = function;
      this.storageNumber = storageNumber;
      this.tariff = tariff;
      this.subUnit = subUnit;
   }

   /**
    * Copies every field of key except device, which is replaced by the argument.
    */
   public CodeKey(CodeKey key, DeviceType device) {
      this(device, key.description, key.function, key.storageNumber, key.tariff, key.subUnit);
   }

   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (obj == null) {
         return false;
      } else if (CodeKey.class != obj.getClass()) {
         return false;
      } else {
         CodeKey other = (CodeKey)obj;
         // Primitive fields compare by value, while device and description are compared with ==,
         // so they must be the same instances to match.
         if (this.function != other.function) {
            return false;
         } else if (this.device != other.device) {
            return false;
         } else if (this.description != other.description) {
            return false;
         } else if (this.storageNumber != other.storageNumber) {
            return false;
         } else if (this.subUnit != other.subUnit) {
            return false;
         } else {
            return this.tariff == other.tariff;
         }
      }
   }

   public int hashCode() {
      int result = 1;
      // The function byte is sign-extended, so 0xFF adds -1; a null device or description adds 0,
      // consistent with equals treating two nulls as equal.
      result = 31 * result + this.function;
      result = 31 * result + (this.device == null ? 0 : this.device.hashCode());
      result = 31 * result + (this.description != null ? this.description.hashCode() : 0);
      result = 31 * result + this.storageNumber;
      result = 31 * result + this.subUnit;
      result = 31 * result + this.tariff;
      return result;
   }

   public String toString() {
      return "ObisCodeKey{deviceType=" + this.device + ", mbusDescription=" + this.description + ", function=" + this.function + ", storageNumber=" + this.storageNumber + ", tariff=" + this.tariff + ", subUnit=" + this.subUnit + '}';
   }
}
