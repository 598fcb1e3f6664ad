package com.selvomex.readyapp.ui;

import com.selvomex.readyapp.devices.NetworkManager;

public final class DeviceViewBinder {
    /**
     * Gives the activity this manager as its networkManager.
     */
    public static void injectNetworkManager(NetworkDeviceViewActivity activity, NetworkManager networkManager) {
        activity.networkManager = networkManager;
    }
}
