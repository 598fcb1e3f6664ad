/*
 * Static setters for three fields of SingleMeterReadingActivity.SingleMeterReadingFragment, each a
 * plain assignment with no check, so a repeated call overwrites. Field names differ from method
 * names: injectMeterReader sets deviceManager and injectSecurityManager sets securityPolicy.
 */
package com.selvomex.readyapp.ui;

import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.security.LoginManager;

public final class SingleMeterReadingFragmentInjector {
    public static void injectMeterRepository(
            SingleMeterReadingActivity.SingleMeterReadingFragment instance,
            MeterRepository meterRepository) {
        instance.meterRepository = meterRepository;
    }

    public static void injectMeterReader(
            SingleMeterReadingActivity.SingleMeterReadingFragment instance,
            ReaderManager deviceManager) {
        instance.deviceManager = deviceManager;
    }

    public static void injectSecurityManager(
            SingleMeterReadingActivity.SingleMeterReadingFragment instance,
            LoginManager securityPolicy) {
        instance.securityPolicy = securityPolicy;
    }
}
