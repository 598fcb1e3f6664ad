package com.selvomex.readyapp.di.module;

import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.installation.mode.InstallationModeManager;
import com.selvomex.readyapp.meter.DeviceRepository;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies InstallationModeManager from ApplicationModule.provideLoginWrapper, built from a
 * meter repository, a connection and a device repository.
 */
public final class ReportFactory implements Factory<InstallationModeManager> {
    private final ApplicationModule module;

    private final Provider<MeterRepository> settingsProvider;

    private final Provider<KmpConnection> meterProvider;

    private final Provider<DeviceRepository> sessionProvider;

    public ReportFactory(ApplicationModule module, Provider<MeterRepository> settingsProvider,
            Provider<KmpConnection> meterProvider, Provider<DeviceRepository> sessionProvider) {
        this.module = module;
        this.settingsProvider = settingsProvider;
        this.meterProvider = meterProvider;
        this.sessionProvider = sessionProvider;
    }

    public static ReportFactory create(ApplicationModule module,
            Provider<MeterRepository> settingsProvider, Provider<KmpConnection> meterProvider,
            Provider<DeviceRepository> sessionProvider) {
        return new ReportFactory(module, settingsProvider, meterProvider, sessionProvider);
    }

    /**
     * Arguments go in provideLoginWrapper's parameter order. A null result throws
     * NullPointerException instead of being handed on.
     */
    public static InstallationModeManager provideReport(ApplicationModule instance,
            MeterRepository settings, KmpConnection meter, DeviceRepository session) {
        return Preconditions.checkNotNull(
                instance.provideLoginWrapper(settings, meter, session),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public InstallationModeManager get() {
        // All three providers are asked again on every call, so each result gets the instances
        // they supply at that time.
        return provideReport(module, settingsProvider.get(), meterProvider.get(),
                sessionProvider.get());
    }
}
