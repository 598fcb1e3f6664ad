/*
 * Assigns the activity's package-private deviceCache field directly, without going through
 * injection.
 */
package com.selvomex.readyapp.ui.devicecheck;

import com.selvomex.readyapp.cache.MeterRepository;

public final class DeviceCheckActivityBinder {
	public static void setDeviceCache(DeviceCheckActivity activity, MeterRepository deviceCache) {
		activity.deviceCache = deviceCache;
	}
}
