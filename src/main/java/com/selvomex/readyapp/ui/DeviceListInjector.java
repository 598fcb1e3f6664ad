/*
 * Static setters that write each dependency directly into a package-visible field of a
 * DeviceListFragment, replacing any earlier value.
 */
package com.selvomex.readyapp.ui;

import com.selvomex.androidutils.reader.ReaderManager;

import app.location.LocationService;

/**
 * Assigns DeviceListFragment's two dependencies. The LocationService is stored in locationHelper.
 */
public final class DeviceListInjector {
    public static void setLocationHelper(final DeviceListFragment instance, final LocationService locationHelper) {
        instance.locationHelper = locationHelper;
    }

    /**
     * No check is made on either argument; a null readerManager is stored as is.
     */
    public static void setDeviceReader(final DeviceListFragment instance, final ReaderManager readerManager) {
        instance.readerManager = readerManager;
    }
}
