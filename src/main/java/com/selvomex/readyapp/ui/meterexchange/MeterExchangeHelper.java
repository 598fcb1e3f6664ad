/*
 * Static helpers for the meter-exchange screens that set error markers on input fields, build the
 * list of exchange reasons, and decide whether a device type can be exchanged. The two reason
 * methods make the same version comparison, so their arrays line up index by index. A caller can
 * use getReasons for the labels shown and getReasonValues for the values stored.
 */
package com.selvomex.readyapp.ui.meterexchange;

import android.content.Context;
import android.widget.TextView;

import com.selvomex.readyapp.AppConfig;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.utils.ui.SelvomexEditText;

import app.util.Version;
import f.b.b.match.ObisCodes;

public class MeterExchangeHelper {

	/**
	 * A valid field has its error cleared by passing null. An invalid field shows msg as its
	 * error.
	 */
	public static void setFieldError(TextView view, boolean isValid, String msg) {
		if (isValid) {
			view.setError(null);
		} else {
			view.setError(msg);
		}
	}

	/**
	 * Along with the error text, this switches the custom field's state: 0 when the input is valid
	 * and 1 when it is not.
	 */
	public static void setEditTextError(SelvomexEditText view, boolean isValid, String msg) {
		if (isValid) {
			view.setState(0);
			view.setError(null);
		} else {
			view.setState(1);
			view.setError(msg);
		}
	}

	public static String[] getReasons(Context context, PersistenceManager database) {

		String appVersionStr = database.getSecureString("ready_manager_version", "1.16.0.0");
		Version appVersion = new Version(appVersionStr);


		String[] reasons;
		// A version older than AppConfig.coreLibVersion gets four reasons and no
		// regulatory-requirements entry. An equal or newer version gets five, with the regulatory
		// entry at index 3 and "other reason" moved to index 4.
		if (appVersion.compareTo(AppConfig.coreLibVersion) < 0) {
			reasons = new String[4];
			reasons[0] = context.getString(R.string.reason_aged_meter);
			reasons[1] = context.getString(R.string.reason_meter_re_validation);
			reasons[2] = context.getString(R.string.reason_defect_meter);
			reasons[3] = context.getString(R.string.reason_other_reason);
		} else {
			reasons = new String[5];
			reasons[0] = context.getString(R.string.reason_aged_meter);
			reasons[1] = context.getString(R.string.reason_meter_re_validation);
			reasons[2] = context.getString(R.string.reason_defect_meter);
			reasons[3] = context.getString(R.string.reason_regulatory_requirements);
			reasons[4] = context.getString(R.string.reason_other_reason);
		}

		return reasons;
	}

	/**
	 * Returns the stored values that go with the labels from getReasons. It repeats the same
	 * version check so both arrays always have the same length and order. If one method changes,
	 * change the other too.
	 */
	public static String[] getReasonValues(Context context, PersistenceManager database) {

		String appVersionStr = database.getSecureString("ready_manager_version", "1.16.0.0");
		Version appVersion = new Version(appVersionStr);


		String[] values;
		if (appVersion.compareTo(AppConfig.coreLibVersion) < 0) {
			values = new String[4];
			values[0] = context.getString(R.string.reason_value_aged_meter);
			values[1] = context.getString(R.string.reason_value_meter_re_validation);
			values[2] = context.getString(R.string.reason_value_defect_meter);
			values[3] = context.getString(R.string.reason_value_other_reason);

		} else {
			values = new String[5];
			values[0] = context.getString(R.string.reason_value_aged_meter);
			values[1] = context.getString(R.string.reason_value_meter_re_validation);
			values[2] = context.getString(R.string.reason_value_defect_meter);
			values[3] = context.getString(R.string.reason_value_regulatory_requirements);
			values[4] = context.getString(R.string.reason_value_other_reason);

		}

		return values;
	}

	/**
	 * Returns true for any device type when AppConfig.forceOffline is set. Otherwise the type must
	 * match one of the five listed ObisCodes patterns. For example, a type matching none of them
	 * returns false unless forceOffline is on.
	 */
	public static boolean isSupported(String deviceType) {

		return AppConfig.forceOffline ||
				ObisCodes.Volume1.matches(deviceType) ||
				ObisCodes.Energy1.matches(deviceType) ||
				ObisCodes.Energy3.matches(deviceType) ||
				ObisCodes.ActualValveStatus.matches(deviceType) ||
				ObisCodes.HourCounter.matches(deviceType);
	}


}
