/*
 * Lets a MeterListFragment's caller pass in the NetworkManager by writing it straight into the
 * activity's field.
 */
package com.selvomex.readyapp.ui;

import com.selvomex.readyapp.devices.NetworkManager;

public final class BcuSelectMeterBinder {
    public static void injectNetworkManager(BcuSelectMeterActivity activity, NetworkManager networkManager) {
        activity.networkManager = networkManager;
    }
}
