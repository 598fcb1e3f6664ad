/*
 * Static setters that write the location service and meter repository fields of
 * DeviceCheckSelectInstallationTypeFragment directly, one per dependency. They rely on those
 * fields being package-visible.
 */
package com.selvomex.readyapp.ui.devicecheck;

import app.location.LocationService;
import com.selvomex.readyapp.cache.MeterRepository;

public final class DeviceCheckSelectInstallationTypeFragmentInjector {

    public static void setLocationProvider(DeviceCheckSelectInstallationTypeFragment fragment, LocationService locationProvider) {
        fragment.locationProvider = locationProvider;
    }

    public static void setMeterRepository(DeviceCheckSelectInstallationTypeFragment fragment, MeterRepository meterRepository) {
        fragment.meterRepository = meterRepository;
    }
}
