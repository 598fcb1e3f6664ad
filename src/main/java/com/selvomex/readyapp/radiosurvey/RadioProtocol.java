/*
 * Maps radio protocol constants to the integer sent as the system identifier in a quality
 * indicator request, in both directions through a lookup map.
 */
package com.selvomex.readyapp.radiosurvey;

import meter.base.IntEnum;
import meter.base.IntEnumMap;

public enum RadioProtocol implements IntEnum<RadioProtocol>
{
	WMBus(0),
	US_AMI(1),
	LinkIQ(2),
	/**
	 * Wildcard uses 0xFF (255), not the next number after 0 to 2.
	 */
	Wildcard(0xFF),
	;

	private final int value;

	// Lookup map for converting an int to a RadioProtocol
	private static IntEnumMap<RadioProtocol> lookup = new IntEnumMap<>(RadioProtocol.class);

	RadioProtocol(final int value)
	{
		this.value = value;
	}

	public int convert()
	{
		return this.value;
	}

	public static RadioProtocol fromValue(final int newValue)
	{
		return lookup.get(newValue);
	}

	public RadioProtocol convert(final int newValue)
	{
		return lookup.get(newValue);
	}
}
