package com.selvomex.readyapp.ui;

import com.selvomex.readyapp.devices.NetworkManager;

public final class NetworkDeviceSelectFieldInjector {


    /**
     * Only readerConnection is set on the repeater fragment.
     */
    public static void injectDeviceRepository(NetworkDeviceViewActivity.RepeaterFragment activity, NetworkManager deviceRepository) {
        activity.readerConnection = deviceRepository;
    }
}
