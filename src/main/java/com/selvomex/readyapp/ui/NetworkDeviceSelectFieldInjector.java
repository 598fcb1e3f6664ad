package com.selvomex.readyapp.ui;

import com.selvomex.readyapp.devices.NetworkManager;

public final class NetworkDeviceSelectFieldInjector {


    /**
     * Only networkManager is set on the repeater fragment.
     */
    public static void injectNetworkManager(NetworkDeviceViewActivity.RepeaterFragment activity, NetworkManager networkManager) {
        activity.networkManager = networkManager;
    }
}
