package com.selvomex.readyapp.infrastructure;

import android.content.Context;

import com.selvomex.meterdriver.kmp.commands.gcdcommands.WMBusIdentityState;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.error.DataParseException;

public class InfrastructureFormatter
{
	/// <summary>
	/// Returns a display string for a meter's identity state; for a tracking meter the given value is shown
	/// </summary>
	public static String describeState(Context c, WMBusIdentityState status, int value)
	{
		switch (status)
		{
			case Added:
				// An added meter shows "0" whatever the value passed.
				return "0";

			case Searching:
				return c.getString(R.string.searching);

			case Tracking:
				return value + "";

			case Blacklisted:
				return c.getString(R.string.blacklisted);

			default:
				return c.getString(R.string.unknown);
		}
	}

	/// <summary>
	/// Gives a human readable string for the current operation state, or null for state 3
	/// </summary>
	public static String describeOperation(Context c, int operation)
	{
		switch (operation)
		{
			// State 3 gives null, so callers must handle a missing string. Activation sends Value
			// 3.
			case 3:
				return null;

			case 1:
				return c.getString(R.string.deactivated);

			default:
				return c.getString(R.string.unknown);

		}
	}

	/// <summary>
	/// Get number of meter slots supported by this device profile. An exception will be thrown if DataTransportInterval is invalid.
	/// </summary>
	static int slotsFor(long dataTransportInterval, long dataSampleIntervalDefault) throws DataParseException
	{
		// Only 180, 240 and 1440 pass. 1440 gives 5 slots, and 180 gives 5 only with a default
		// sample interval of 60. Anything else gives 2; for example, 240 gives 2, and 180 with a
		// sample interval of 15 gives 2.
		if (!isSupportedInterval(dataTransportInterval)) throw new DataParseException("Unsupported DataTransportInterval: " + dataTransportInterval);
		else if (dataTransportInterval == 1440) return 5;
		else if ((dataTransportInterval == 180) && (dataSampleIntervalDefault == 60)) return 5;
		return 2;
	}

	/// <summary>
	/// Returns true if an interval is supported
	/// </summary>
	public static boolean isSupportedInterval(long dataTransportInterval)
	{
		return dataTransportInterval == 180 || dataTransportInterval == 240 || dataTransportInterval == 1440;
	}
}
