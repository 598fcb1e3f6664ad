/*
 * Assigns the fragment's package-private serialLookup field from outside the class.
 */
package com.selvomex.readyapp.ui.devicecheck;

import com.selvomex.readyapp.cache.MeterRepository;

public final class DeviceCheckSuccessFragmentInjector {
    public static void injectSerialLookup(DeviceCheckSuccessFragment instance, MeterRepository serialLookup) {
        instance.serialLookup = serialLookup;
    }
}
