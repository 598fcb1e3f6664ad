package com.selvomex.readyapp.ui;

import com.selvomex.readyapp.devices.NetworkManager;

public final class DeviceViewBinder {
    /**
     * Gives the activity this manager as its readerConnection.
     */
    public static void bindDevice(NetworkDeviceViewActivity activity, NetworkManager networkManager) {
        activity.readerConnection = networkManager;
    }
}
