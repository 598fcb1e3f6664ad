package com.selvomex.meterdriver.kmp.commands.mtucommand;

import meter.base.ByteEnum;
import meter.base.ByteEnumMap;

/**
 * Enumeration of valid KMP 3-wire header "Number Of Timing Sets"-values
 * when using the KMP 3-wire interface.
 *
 */
public enum ThreeWireNumberOfTimeSets implements ByteEnum<ThreeWireNumberOfTimeSets> {

    /**
     * Wire value 0. Both timing parameter messages pass this constant to readByteEnum when
     * decoding the field.
     */
    Ignore(0),

    Write(1);

    /**
     * A copy of the actual numeric enum value
     */
    private final byte value;

    /**
     * Enum static fields initialize after the constants, so the map sees every constant. Each
     * constant needs a distinct byte for lookup by value.
     */
    private static ByteEnumMap<ThreeWireNumberOfTimeSets> map =
            new ByteEnumMap<ThreeWireNumberOfTimeSets>(ThreeWireNumberOfTimeSets.class);

    /**
     * ThreeWireNumberOfTimeSets enums constructor
     *
     * @param value the numeric value of the enum
     */
    private ThreeWireNumberOfTimeSets(int value)
    {
        this.value = (byte) value;
    }

    /**
     * Get a ThreeWireNumberOfTimeSets enum given its numeric value
     * @param value The numeric ThreeWireNumberOfTimeSets value whose enum is to be obtained
     * @return The enum retrieved given the specified numeric ThreeWireNumberOfTimeSets value
     */
    public static ThreeWireNumberOfTimeSets get(byte value)
    {
    	return map.get(value);
    }

    
    /**
     * Returns a new array of constant names in declaration order, so callers may change it without
     * touching the enum.
     */
    public static String[] names() {
        ThreeWireNumberOfTimeSets[] states = values();
        String[] ns = new String[states.length];
        for (int i = 0; i < states.length; i++) {
            ns[i] = states[i].name();
        }
        return ns;
    }
    
	@Override
	public byte convert() {
		return value;
	}

	@Override
	public ThreeWireNumberOfTimeSets convert(byte raw) {
		return map.get(raw);
	}
}
