package com.selvomex.meterdriver.kmp.commands.mtucommand;

import meter.base.ByteEnum;
import meter.base.ByteEnumMap;

/**
 * <code>SubCommandId</code> is a value which defines the content of a MTUCommand. Each MTUCommand has a specific SubCommandId.
 * 
 */
public enum SubCommandId implements ByteEnum<SubCommandId> {

	/**
	 * The SetRegisterFormat command
	 */
	SetRegisterFormat(0x01),

	/**
	 * The SetThreeWireTimingParameters command
	 */
	SetThreeWireTimingParameters(0x02),

	/**
	 * The GetThreeWireTimingParameters command
	 */
	GetThreeWireTimingParameters(0x03),

	/**
	 * The ForceThreeWireReading command
	 */
	ForceThreeWireReading(0x04),

	/**
	 * The CreateNewSyncID command
	 */
	CreateNewSyncID(0x05);

	/**
	 * A copy of the actual numeric enum value
	 */
	private final byte value;

	/**
	 * Every command and its response share one of these constants, and readPayload checks it with
	 * expectSubCommand. Each constant needs a distinct byte for lookup by value.
	 */
	private static ByteEnumMap<SubCommandId> lookup = new ByteEnumMap<SubCommandId>(SubCommandId.class);

	/**
	 * SubCommandId enums constructor
	 *
	 * @param value
	 *            the numeric value of the enum
	 */
	private SubCommandId(int value) {
		// All values are at most 0x7F, so the byte cast keeps them unchanged.
		this.value = (byte) value;
	}

	/**
	 * Get a SubCommandId enum given its numeric value
	 * 
	 * @param value
	 *            The numeric value whose enum is to be obtained
	 * @return the SubCommandId enum retrieved given the specified value
	 */
	public static SubCommandId get(byte value) {
		return lookup.get(value);
	}

	/**
	 * Convert the SubCommandId value (as byte)
	 * 
	 * @return the SubCommandId value
	 */
	@Override
	public byte convert() {
		return value;
	}

	/**
	 * Get a SubCommandId enum given its numeric value
	 * 
	 * @param raw
	 *            The numeric value whose enum is to be obtained
	 * @return the SubCommandId enum retrieved given the specified value
	 */
	@Override
	public SubCommandId convert(byte raw) {
		return lookup.get(raw);
	}
}
