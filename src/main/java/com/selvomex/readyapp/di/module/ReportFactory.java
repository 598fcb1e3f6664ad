/*
 * get gathers a MeterRepository, a KmpConnection and a DeviceRepository from three providers and
 * passes them with the module to the static provideReport. Nothing is kept between calls, so each
 * get asks all three providers and the module again; sharing of instances depends on those
 * providers and the module.
 */
package com.selvomex.readyapp.di.module;

import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.installation.mode.InstallationModeManager;
import com.selvomex.readyapp.meter.DeviceRepository;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies InstallationModeManager from ApplicationModule.provideInstallationModeManager, built from a
 * meter repository, a connection and a device repository.
 */
public final class ReportFactory implements Factory<InstallationModeManager> {
    private final ApplicationModule module;

    /**
     * The three providers are stored, not called, so the constructor fetches nothing; dependencies
     * are resolved only inside get.
     */
    private final Provider<MeterRepository> meterRepositoryProvider;

    private final Provider<KmpConnection> connectionProvider;

    private final Provider<DeviceRepository> deviceRepositoryProvider;

    public ReportFactory(ApplicationModule module, Provider<MeterRepository> meterRepositoryProvider,
            Provider<KmpConnection> connectionProvider, Provider<DeviceRepository> deviceRepositoryProvider) {
        this.module = module;
        this.meterRepositoryProvider = meterRepositoryProvider;
        this.connectionProvider = connectionProvider;
        this.deviceRepositoryProvider = deviceRepositoryProvider;
    }

    /**
     * Equivalent to the constructor; no provider is checked for null, so a null one fails only at
     * get.
     */
    public static ReportFactory create(ApplicationModule module,
            Provider<MeterRepository> meterRepositoryProvider, Provider<KmpConnection> connectionProvider,
            Provider<DeviceRepository> deviceRepositoryProvider) {
        return new ReportFactory(module, meterRepositoryProvider, connectionProvider, deviceRepositoryProvider);
    }

    /**
     * Arguments go in provideInstallationModeManager's parameter order. A null result throws
     * NullPointerException instead of being handed on.
     */
    public static InstallationModeManager provideReport(ApplicationModule instance,
            MeterRepository meterRepository, KmpConnection connection, DeviceRepository deviceRepository) {
        return Preconditions.checkNotNull(
                instance.provideInstallationModeManager(meterRepository, connection, deviceRepository),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public InstallationModeManager get() {
        // Providers run left to right: meter repository, connection, device repository; if one
        // throws, the later ones and the module are not called.
        return provideReport(module, meterRepositoryProvider.get(), connectionProvider.get(),
                deviceRepositoryProvider.get());
    }
}
