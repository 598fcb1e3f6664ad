package com.selvomex.readyapp.ui;

import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.devices.NetworkManager;

public final class NetworkToolFieldInjector {

    public static void injectReader(NetworkToolActivity activity, ReaderManager readerManager) {
        activity.readerManager = readerManager;
    }

    /**
     * The NetworkManager is stored in the field named networkManager, and the ReaderManager in
     * readerManager.
     */
    public static void injectNetworkManager(NetworkToolActivity activity, NetworkManager networkManager) {
        activity.networkManager = networkManager;
    }
}
