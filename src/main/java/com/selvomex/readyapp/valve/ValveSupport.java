/*
 * Decides whether a meter counts as the valve model by comparing its internalMeterType with that
 * model's device type name.
 */
package com.selvomex.readyapp.valve;

import com.selvomex.readyapp.AppConfig;
import com.selvomex.readyapp.cache.CachedMeter;

import app.devices.MeterModel;
import app.telegram.decode.DeviceTypes;

public class ValveSupport {
    public static boolean isSelvomexValve(CachedMeter meter) {
        // When AppConfig.enableWakeLock is set this is true for any meter, even null; otherwise a
        // null meter gives false.
        return AppConfig.enableWakeLock
            || meter != null && DeviceTypes.getDeviceTypeName(MeterModel.SelvomexValve).equals(meter.internalMeterType);
    }
}
