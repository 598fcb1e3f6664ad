/*
 * Static setters that place a NetworkManager and a ReaderManager into
 * NetworkSelectDeviceActivity's networkManager and readerManager fields.
 */
package com.selvomex.readyapp.ui;

import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.devices.NetworkManager;

public final class NetworkSelectDeviceFieldInjector {



    public static void injectNetworkManager(NetworkSelectDeviceActivity activity, NetworkManager networkManager) {
        activity.networkManager = networkManager;
    }

    /**
     * The parameter named reader is stored in readerManager.
     */
    public static void injectReader(NetworkSelectDeviceActivity activity, ReaderManager reader) {
        activity.readerManager = reader;
    }

}
