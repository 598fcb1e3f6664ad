package com.selvomex.meterdriver.kmp.commands.mtucommand;

import meter.base.ByteEnum;
import meter.base.ByteEnumMap;

/**
 * <code>MeterType</code> is a value which defines the type of meter read over the 3-wire interface. 
 *
 */
public enum MeterType implements ByteEnum<MeterType> {

	/**
	 * Unknown is the constant ForceThreeWireReadingResponse passes when decoding the meter type.
	 */
	Unknown(0x00),
	
	SensusR(0x01),
	
	SensusV(0x02),
	
	Neptune(0x03),

	KFrame(0x04);
    
    /**
     * A copy of the actual numeric enum value
     */
    private final byte value;

    /**
     * Built after the constants exist. Each constant needs a distinct byte for lookup by value.
     */
    private static ByteEnumMap<MeterType> lookup = new ByteEnumMap<MeterType>(MeterType.class);

    /**
     * MeterType enums constructor
     *
     * @param value the numeric value of the enum
     */
    private MeterType(int value)
    {
        this.value = (byte) value;
    }
    
    /**
     * Convert the MeterType value (as byte)
     * @return the MeterType value
     */
    @Override
    public byte convert() {
        return value;
    }

    /**
     * Get a MeterType enum given its numeric value
     * @param raw The numeric value whose enum is to be obtained
     * @return The enum retrieved given the specified numeric value
     */
    @Override
    public MeterType convert(byte raw) {
        return lookup.get(raw);
    }
}
