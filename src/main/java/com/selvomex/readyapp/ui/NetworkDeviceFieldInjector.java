package com.selvomex.readyapp.ui;

import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.cache.InfrastructureProvider;
import com.selvomex.readyapp.devices.NetworkManager;

/**
 * Static setters for the meter fragment. Each overwrites whatever the target field held before,
 * with no null check.
 */
public final class NetworkDeviceFieldInjector {


    public static void injectDeviceRepository(NetworkDeviceViewActivity.MeterFragment activity, NetworkManager deviceRepository) {
        activity.readerConnection = deviceRepository;
    }

    /**
     * The InfrastructureProvider is stored in the field named detailFactory.
     */
    public static void injectDeviceDao(NetworkDeviceViewActivity.MeterFragment activity, InfrastructureProvider deviceDao) {
        activity.detailFactory = deviceDao;
    }

    public static void injectReader(NetworkDeviceViewActivity.MeterFragment activity, ReaderManager reader) {
        activity.connection = reader;
    }

}
