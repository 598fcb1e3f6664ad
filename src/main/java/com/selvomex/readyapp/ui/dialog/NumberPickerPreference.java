/*
 * A preference holding an integer that is clamped between two AppConfig values on both write and
 * read, and persisted in its clamped form. onSetInitialValue loads the stored number through
 * setNumber, so a stored value outside the range comes back clamped.
 */
package com.selvomex.readyapp.ui.dialog;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import com.selvomex.readyapp.AppConfig;

public class NumberPickerPreference extends DialogPreference
{
	private int value = 0;

	public NumberPickerPreference(Context context)
	{
		super(context);
	}

	public NumberPickerPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public NumberPickerPreference(Context context, AttributeSet attrs,
								  int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public NumberPickerPreference(Context context, AttributeSet attrs,
								  int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	private static int clamp(int x)
	{
		// The bounds are read from AppConfig on every call, so getNumber reflects the current
		// bounds even for a value stored earlier.
		int minReconnectInterval = AppConfig.reconnectIntervalSec;
		int maxReconnectInterval = AppConfig.responseTimeoutMs;

		if (x < minReconnectInterval)
			return minReconnectInterval;

		return Math.min(x, maxReconnectInterval);
	}

	public int getNumber()
	{
		return clamp(value);
	}

	@Override
	protected void onSetInitialValue(Object defaultValue)
	{
		// A stored number wins; otherwise a null or non-Integer default falls back to the lower bound.
		if (defaultValue instanceof Integer)
			setNumber(getPersistedInt((Integer) defaultValue));
		else
			setNumber(getPersistedInt(AppConfig.reconnectIntervalSec));
	}

	public void setNumber(int x)
	{
		value = clamp(x);

		persistInt(value);
	}

}
