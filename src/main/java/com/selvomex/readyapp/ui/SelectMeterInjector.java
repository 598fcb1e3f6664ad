/*
 * Static setter that assigns the meter repository directly to SelectMeterFragment's
 * package-visible field.
 */
package com.selvomex.readyapp.ui;

import com.selvomex.readyapp.cache.MeterRepository;

public final class SelectMeterInjector {
    public static void setMeterRepository(final SelectMeterFragment instance, final MeterRepository meterRepository) {
        instance.meterRepository = meterRepository;
    }
}
