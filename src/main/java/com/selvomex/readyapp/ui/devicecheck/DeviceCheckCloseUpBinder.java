/*
 * Assigns the fragment's package-private meterCache field directly, without going through
 * injection.
 */
package com.selvomex.readyapp.ui.devicecheck;

import com.selvomex.readyapp.cache.MeterRepository;

public final class DeviceCheckCloseUpBinder {
	public static void setMeterCache(DeviceCheckCloseUpFragment fragment, MeterRepository meterCache) {
		fragment.meterCache = meterCache;
	}
}
