package com.selvomex.readyapp.radiosurvey;

import meter.base.IntEnum;
import meter.base.IntEnumMap;

/**
 * The types of installation locations sent with the quality indicator request.
 */
public enum InstallationLocation implements IntEnum<InstallationLocation>
{
	/**
	 * Each value here equals the constant's ordinal. RadioSurveyManager sends ordinal(), so
	 * reordering or inserting constants changes what is sent.
	 */
	IndoorAtFirstFloorOrAbove(0),
	IndoorAtGroundFloor(1),
	IndoorInBasement(2),
	PitCastIronLid(3),
	PitPlasticLid(4),
	Outdoor(5),
	;

	private final int value;

	// Lookup map for converting an int to an InstallationLocation
	private static final IntEnumMap<InstallationLocation> lookup = new IntEnumMap<InstallationLocation>(InstallationLocation.class);

	InstallationLocation(final int value)
	{
		this.value = value;
	}

	public static InstallationLocation fromValue(final int newValue)
	{
		return lookup.get(newValue);
	}

	/**
	 * Returns the declared numeric value.
	 */
	public int convert()
	{
		return this.value;
	}

	/**
	 * Looks up by value. The instance it is called on plays no part in the result.
	 */
	public InstallationLocation convert(final int newValue)
	{
		return lookup.get(newValue);
	}

}
