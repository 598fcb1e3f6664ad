package com.selvomex.readyapp.di.module;

import com.selvomex.meterdriver.deviceidentification.IDeviceTableFactory;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.db.MeterDataStore;
import com.selvomex.readyapp.meter.DeviceRepository;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies DeviceRepository from ApplicationModule.provideMeterDriver. It is built from a
 * connection, a device table factory, a data store and a meter repository.
 */
public final class DeviceSessionFactory implements Factory<DeviceRepository> {
    private final ApplicationModule module;

    private final Provider<KmpConnection> meterProvider;

    private final Provider<IDeviceTableFactory> tableFactoryProvider;

    private final Provider<MeterDataStore> databaseProvider;

    private final Provider<MeterRepository> settingsProvider;

    public DeviceSessionFactory(ApplicationModule module, Provider<KmpConnection> meterProvider,
            Provider<IDeviceTableFactory> tableFactoryProvider,
            Provider<MeterDataStore> databaseProvider,
            Provider<MeterRepository> settingsProvider) {
        this.module = module;
        this.meterProvider = meterProvider;
        this.tableFactoryProvider = tableFactoryProvider;
        this.databaseProvider = databaseProvider;
        this.settingsProvider = settingsProvider;
    }

    public static DeviceSessionFactory create(ApplicationModule module,
            Provider<KmpConnection> meterProvider,
            Provider<IDeviceTableFactory> tableFactoryProvider,
            Provider<MeterDataStore> databaseProvider,
            Provider<MeterRepository> settingsProvider) {
        return new DeviceSessionFactory(module, meterProvider, tableFactoryProvider, databaseProvider,
                settingsProvider);
    }

    /**
     * Arguments go in the same order as provideMeterDriver's parameters. A null result throws
     * NullPointerException instead of being returned.
     */
    public static DeviceRepository provideSession(ApplicationModule instance,
            KmpConnection meter, IDeviceTableFactory tableFactory, MeterDataStore database,
            MeterRepository settings) {
        return Preconditions.checkNotNull(
                instance.provideMeterDriver(meter, tableFactory, database, settings),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public DeviceRepository get() {
        // Each call asks all four providers again, so the repository gets whatever instances those
        // providers hand out at that moment.
        return provideSession(module, meterProvider.get(), tableFactoryProvider.get(),
                databaseProvider.get(), settingsProvider.get());
    }
}
