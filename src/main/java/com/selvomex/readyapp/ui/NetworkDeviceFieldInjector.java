/*
 * Static setters for NetworkDeviceViewActivity.MeterFragment that fill its networkManager,
 * infrastructureProvider and connection fields, each only assigning its argument.
 */
package com.selvomex.readyapp.ui;

import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.cache.InfrastructureProvider;
import com.selvomex.readyapp.devices.NetworkManager;

public final class NetworkDeviceFieldInjector {


    public static void injectNetworkManager(NetworkDeviceViewActivity.MeterFragment activity, NetworkManager networkManager) {
        activity.networkManager = networkManager;
    }

    /**
     * The InfrastructureProvider is stored in the field named infrastructureProvider.
     */
    public static void injectInfrastructureProvider(NetworkDeviceViewActivity.MeterFragment activity, InfrastructureProvider infrastructureProvider) {
        activity.infrastructureProvider = infrastructureProvider;
    }

    /**
     * The ReaderManager is stored in the field named connection, not in a field named after the
     * reader.
     */
    public static void injectReader(NetworkDeviceViewActivity.MeterFragment activity, ReaderManager reader) {
        activity.connection = reader;
    }

}
