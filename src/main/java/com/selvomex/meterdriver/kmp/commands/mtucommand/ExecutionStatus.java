package com.selvomex.meterdriver.kmp.commands.mtucommand;

import meter.base.ByteEnum;
import meter.base.ByteEnumMap;

/**
 * <code>ExecutionStatus</code>
 *
 * Enum describing the execution status of the ForceThreeWireReading command
 * 
 */
public enum ExecutionStatus implements ByteEnum<ExecutionStatus> {

   /**
    * The CommandNotExecuted enum
    */
   CommandNotExecuted(0x00),

   /**
    * The CommandExecuted enum
    */
    CommandExecuted(0xFF);
   
    /**
     * A local copy of the raw value of the enum
     */
    private final byte value;

    /**
     * Built after the constants exist. Lookup works on the signed byte, so CommandExecuted is
     * found under -1.
     */
    private static ByteEnumMap<ExecutionStatus> lookup = new ByteEnumMap<ExecutionStatus>(ExecutionStatus.class);

    /**
     * Default constructor
     *
     * @param value the raw value of the enum element
     */
    private ExecutionStatus(int value)
    {
        // 0xFF does not fit a signed byte. The cast stores CommandExecuted as -1, which equals a
        // raw 0xFF byte passed to convert.
        this.value = (byte) value;
    }

    /**
     * Convert the ExecutionStatus value to the raw value
     * @return the ExecutionStatus value as byte
     */
    @Override
    public byte convert()
    {
        return this.value;
    }

    /**
     * Convert a raw value to an ExecutionStatus
     * @param raw The raw value to be converted
     * @return The ExecutionStatus converted
     */
    @Override
    public ExecutionStatus convert(byte raw)
    {
        return lookup.get(raw);
    }



}
