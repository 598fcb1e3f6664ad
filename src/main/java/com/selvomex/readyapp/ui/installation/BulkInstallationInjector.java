/*
 * Sets the meter repository directly on a bulk installation activity's package-visible field,
 * without going through that activity's own injection.
 */
package com.selvomex.readyapp.ui.installation;

import com.selvomex.readyapp.cache.MeterRepository;

public final class BulkInstallationInjector {

    // Method to inject the dependencies
    public static void injectMeterStore(AmiAmrBulkInstallationActivity activity, final MeterRepository meterStore) {
        activity.meterStore = meterStore;
    }
}
