package com.selvomex.meterdriver.kmp.commands.mtucommand;

import meter.base.ByteEnum;
import meter.base.ByteEnumMap;

/**
 * <code>VolumeUnit</code> is a value which defines the volume unit used for 
 * volume. 
 * 
 */
public enum VolumeUnit implements ByteEnum<VolumeUnit> {

	m3(0x00),

	f3(0x01),

	in3(0x02),

	yd2(0x03),

	USgal(0x04),

	ImpGal(0x05),

	AcFt(0x06),

	KgL(0x07),

	l(0x08),

	Wh(0x09),

	kWh(0x0A),

	/**
	 * 0xFF is stored as -1 after the byte cast, matching a raw 0xFF byte read from a buffer.
	 */
	Undefined(0xFF);

	/**
	 * A copy of the actual numeric enum value
	 */
	private final byte value;

	/**
	 * Built after the constants exist. Each constant needs a distinct byte for lookup by value.
	 */
	private static ByteEnumMap<VolumeUnit> lookup = new ByteEnumMap<VolumeUnit>(VolumeUnit.class);

	/**
	 * VolumeUnit enums constructor
	 *
	 * @param value
	 *            the numeric value of the enum
	 */
	private VolumeUnit(int value) {
		this.value = (byte) value;
	}

	/**
	 * Convert the VolumeUnit value (as byte)
	 * 
	 * @return the VolumeUnit value
	 */
	@Override
	public byte convert() {
		return value;
	}

	/**
	 * Get a VolumeUnit enum given its numeric value
	 * 
	 * @param raw
	 *            The numeric value whose enum is to be obtained
	 * @return the VolumeUnit enum retrieved given the specified value
	 */
	@Override
	public VolumeUnit convert(byte raw) {
		return lookup.get(raw);
	}
}
