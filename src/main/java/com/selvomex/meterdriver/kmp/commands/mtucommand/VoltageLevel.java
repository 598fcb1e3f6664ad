package com.selvomex.meterdriver.kmp.commands.mtucommand;

import meter.base.ByteEnum;
import meter.base.ByteEnumMap;

/**
 * <code>VoltageLevel</code> is a value which defines the voltage level used with the
 * 3-wire interface. 
 *
 */
public enum VoltageLevel implements ByteEnum<VoltageLevel> {

   /**
    * LowVoltage is the constant both timing messages pass when decoding the voltage byte.
    */
   LowVoltage(0x00),

   HighVoltage(0x01);

   /**
    * A copy of the actual numeric enum value
    */
   private final byte value;

   /**
    * Built after both constants exist. Values must stay distinct per byte.
    */
   private static ByteEnumMap<VoltageLevel> lookup = new ByteEnumMap<VoltageLevel>(VoltageLevel.class);

   /**
    * VoltageLevel enums constructor
    *
    * @param value the numeric value of the enum
    */
   private VoltageLevel(int value)
   {
      this.value = (byte) value;
   }

   /**
    * Convert the VoltageLevel value (as byte)
    * @return the VoltageLevel value
    */
   @Override
   public byte convert() {
      return value;
   }

   /**
    * Get a VoltageLevel enum given its numeric value
    * @param raw The numeric value whose enum is to be obtained
    * @return The enum retrieved given the specified numeric value
    */
   @Override
   public VoltageLevel convert(byte raw) {
      return lookup.get(raw);
   }
}
