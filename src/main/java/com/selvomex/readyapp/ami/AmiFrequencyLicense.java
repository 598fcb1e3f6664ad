/*
 * Holds a frequency license whose fields Gson fills from the JSON keys named in the annotations,
 * and decides whether it can be used. isValid requires both frequency units to be hertz and the
 * expiry time to be later than now. The unit and expiry fields are package-private, so outside
 * this package only the name, the frequencies, isValid and toString are reachable.
 */
package com.selvomex.readyapp.ami;

import com.google.gson.annotations.SerializedName;
import com.selvomex.readyapp.util.DateUtils;

import app.util.AppLog;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

public class AmiFrequencyLicense
{
	@SerializedName("Name")
	public String name;

	@SerializedName("DownlinkFrequencyUnit")
	String downlinkFrequencyUnit;

	@SerializedName("DownlinkFrequency")
	public double downlinkFrequency;

	@SerializedName("UplinkFrequencyUnit")
	String uplinkFrequencyUnit;

	@SerializedName("UplinkFrequency")
	public double uplinkFrequency;

	@SerializedName("ExpiryTimeUtc")
	String expiryTimeUtc;

	/**
	 * Compares both units case-insensitively with Locale.US, so "Hz" and "HZ" both pass. A missing
	 * unit on either side gives false.
	 */
	private boolean hasHertzUnits()
	{
		boolean valid = false;
		if( downlinkFrequencyUnit != null && uplinkFrequencyUnit != null)
		{
			final String downUnit = downlinkFrequencyUnit.toLowerCase(Locale.US);
			final String upUnit = uplinkFrequencyUnit.toLowerCase(Locale.US);
			valid = downUnit.equals( "hz" ) && upUnit.equals("hz");
		}
		return valid;
	}

	private boolean isNotExpired()
	{
		// Appends an explicit +00:00 offset so the stored text is parsed as UTC. A value that
		// cannot be parsed is logged and counts as expired.
		final String expiry = expiryTimeUtc + "+00:00";
		Date expiryDate;
		try
		{
			expiryDate = DateUtils.parseDate( expiry );
			Date now = new Date();
			// The comparison is strict, so an expiry equal to the current millisecond counts as
			// expired.
			if (expiryDate.getTime() > now.getTime()) {
				return true;
			}
		}
		catch( ParseException e )
		{
			AppLog.logErrorWithThrowable("AmiFrequencyLicense", "Frequency expiry date could not be parsed", e);
		}

		return false;
	}

	public boolean isValid()
	{
		// The unit check runs first and short-circuits, so expiry parsing and its error logging
		// only happen for hertz licenses.
		return hasHertzUnits() && isNotExpired();
	}

	@Override
	public String toString()
	{
		return "AmiFrequencyLicense{" +
				"Name='" + name + '\'' +
				", DownlinkFrequencyUnit='" + downlinkFrequencyUnit + '\'' +
				", DownlinkFrequency=" + downlinkFrequency +
				", UplinkFrequencyUnit='" + uplinkFrequencyUnit + '\'' +
				", UplinkFrequency=" + uplinkFrequency +
				", ExpiryTimeUtc='" + expiryTimeUtc + '\'' +
				'}';
	}
}
