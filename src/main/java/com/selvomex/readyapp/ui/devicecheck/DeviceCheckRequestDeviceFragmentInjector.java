/*
 * Static setters that assign each injected field of DeviceCheckRequestDeviceFragment directly, one
 * per dependency: the device check service, reader manager and meter repository. They rely on
 * those fields being package-visible.
 */
package com.selvomex.readyapp.ui.devicecheck;

import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.model.DeviceCheckService;

public final class DeviceCheckRequestDeviceFragmentInjector {

    public static void injectController(DeviceCheckRequestDeviceFragment fragment, DeviceCheckService controller) {
        fragment.controller = controller;
    }
    public static void injectReaderManager(DeviceCheckRequestDeviceFragment fragment, ReaderManager readerManager) {
        fragment.readerManager = readerManager;
    }
    public static void injectMeterRepository(DeviceCheckRequestDeviceFragment fragment, MeterRepository meterRepository) {
        fragment.meterRepository = meterRepository;
    }
}
