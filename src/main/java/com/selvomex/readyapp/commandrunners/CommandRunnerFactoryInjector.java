/*
 * Static setters that write the factory's three package-private fields; sharing the factory's
 * package is what gives them that access. Each setter simply overwrites its field, so a second
 * call replaces the earlier value.
 */
package com.selvomex.readyapp.commandrunners;

import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.meter.DeviceRepository;

import f.b.b.signing.SignedDataExtractor;

/**
 * Sets CommandRunnerFactory's package-private dependencies from the app component.
 */
public final class CommandRunnerFactoryInjector {

    public static void setBridge(CommandRunnerFactory factory, KmpConnection bridge) {
        factory.bridge = bridge;
    }

    public static void setDeviceRepository(CommandRunnerFactory factory, DeviceRepository deviceRepository) {
        factory.deviceRepository = deviceRepository;
    }

    public static void setLicenseSource(CommandRunnerFactory factory, SignedDataExtractor licenseSource) {
        factory.licenseSource = licenseSource;
    }
}
