/*
 * Assigns an activity's package-private repository field from outside, which works only because
 * both classes share this package.
 */
package com.selvomex.readyapp.ui.metersignal;

import com.selvomex.readyapp.cache.MeterRepository;

@SuppressWarnings("unused")
public final class MeterLookupInjector {

    public static void setMeterLookup(MeterSignalActivity meterSignalActivity, MeterRepository meterLookup) {
        meterSignalActivity.meterLookup = meterLookup;
    }
}
