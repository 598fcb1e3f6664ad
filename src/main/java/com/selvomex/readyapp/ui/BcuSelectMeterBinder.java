package com.selvomex.readyapp.ui;

import com.selvomex.readyapp.devices.NetworkManager;

/**
 * Sets the activity's meterController field directly; nothing else is wired here.
 */
public final class BcuSelectMeterBinder {
    public static void bindSelection(BcuSelectMeterActivity activity, NetworkManager networkManager) {
        activity.meterController = networkManager;
    }
}
