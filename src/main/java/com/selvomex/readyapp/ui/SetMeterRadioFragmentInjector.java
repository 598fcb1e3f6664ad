/*
 * Two static methods each assign one dependency to the matching non-private field of the given
 * SetMeterRadioFragment. Neither checks for null, and either may be called first.
 */
package com.selvomex.readyapp.ui;

import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.meter2.SetMeterRadioManager;

/**
 * Field setter for SetMeterRadioActivity.SetMeterRadioFragment.
 */
public final class SetMeterRadioFragmentInjector {
    public static void injectMeterRadioManager(
            SetMeterRadioActivity.SetMeterRadioFragment instance,
            SetMeterRadioManager meterRadioManager) {
        instance.meterRadioManager = meterRadioManager;
    }

    public static void injectDeviceChecker(
            SetMeterRadioActivity.SetMeterRadioFragment instance,
            ReaderManager deviceChecker) {
        instance.deviceChecker = deviceChecker;
    }
}
