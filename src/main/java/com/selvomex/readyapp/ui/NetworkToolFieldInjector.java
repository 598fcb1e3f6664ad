package com.selvomex.readyapp.ui;

import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.devices.NetworkManager;

public final class NetworkToolFieldInjector {

    public static void injectReader(NetworkToolActivity activity, ReaderManager connectionManager) {
        activity.connectionManager = connectionManager;
    }

    /**
     * The NetworkManager is stored in the field named meterReader, and the ReaderManager in
     * connectionManager.
     */
    public static void injectDeviceRepository(NetworkToolActivity activity, NetworkManager meterReader) {
        activity.meterReader = meterReader;
    }
}
