package com.selvomex.meterdriver.kmp.commands.mtucommand;

import meter.base.ByteEnum;
import meter.base.ByteEnumMap;

/**
 * <code>OperationMode</code> is an enumeration which describes the operation mode used when 
 * communicating with a connected meter using 3-wire interface.
 * 
 */
public enum OperationMode implements ByteEnum<OperationMode> {

   /**
    * Automatic operation
    */
   Automatic(0x00),

   /**
    * Operation using the given timing parameters
    */
   TimingParameters(0x01);

   /**
    * A copy of the actual numeric enum value
    */
   private final byte value;

   /**
    * Built after both constants exist. Automatic is the constant passed when the timing messages
    * decode the mode byte.
    */
   private static ByteEnumMap<OperationMode> lookup = new ByteEnumMap<OperationMode>(OperationMode.class);

   /**
    * OperationMode enums constructor
    *
    * @param value the numeric value of the enum
    */
   private OperationMode(int value)
   {
      // Both values fit a signed byte unchanged.
      this.value = (byte) value;
   }

   /**
    * Convert the OperationMode value (as byte)
    * @return the OperationMode value
    */
   @Override
   public byte convert() {
      return value;
   }

   /**
    * Get a OperationMode enum given its numeric value
    * @param raw The numeric value whose enum is to be obtained
    * @return The enum retrieved given the specified numeric value
    */
   @Override
   public OperationMode convert(byte raw) {
      return lookup.get(raw);
   }
}
