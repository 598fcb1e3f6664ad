/*
 * Builds a DeviceRepository from a KmpConnection, an IDeviceTableFactory, a MeterDataStore and a
 * MeterRepository, each pulled from its own Provider. get asks all four providers in that order
 * and passes the results with the module to the static provideSession, which calls
 * ApplicationModule.provideDeviceRepository and rejects a null. Nothing is cached, so every get
 * calls each provider and the module again.
 */
package com.selvomex.readyapp.di.module;

import com.selvomex.meterdriver.deviceidentification.IDeviceTableFactory;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.db.MeterDataStore;
import com.selvomex.readyapp.meter.DeviceRepository;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class DeviceSessionFactory implements Factory<DeviceRepository> {
    private final ApplicationModule module;

    /**
     * The providers are stored, not called, so the constructor does no work and dependencies are
     * fetched only when get runs.
     */
    private final Provider<KmpConnection> connectionProvider;

    private final Provider<IDeviceTableFactory> tableFactoryProvider;

    private final Provider<MeterDataStore> meterDataStoreProvider;

    private final Provider<MeterRepository> meterRepositoryProvider;

    public DeviceSessionFactory(ApplicationModule module, Provider<KmpConnection> connectionProvider,
            Provider<IDeviceTableFactory> tableFactoryProvider,
            Provider<MeterDataStore> meterDataStoreProvider,
            Provider<MeterRepository> meterRepositoryProvider) {
        this.module = module;
        this.connectionProvider = connectionProvider;
        this.tableFactoryProvider = tableFactoryProvider;
        this.meterDataStoreProvider = meterDataStoreProvider;
        this.meterRepositoryProvider = meterRepositoryProvider;
    }

    public static DeviceSessionFactory create(ApplicationModule module,
            Provider<KmpConnection> connectionProvider,
            Provider<IDeviceTableFactory> tableFactoryProvider,
            Provider<MeterDataStore> meterDataStoreProvider,
            Provider<MeterRepository> meterRepositoryProvider) {
        return new DeviceSessionFactory(module, connectionProvider, tableFactoryProvider, meterDataStoreProvider,
                meterRepositoryProvider);
    }

    /**
     * Arguments must match provideDeviceRepository's parameter order; a null result throws
     * NullPointerException.
     */
    public static DeviceRepository provideSession(ApplicationModule instance,
            KmpConnection connection, IDeviceTableFactory tableFactory, MeterDataStore meterDataStore,
            MeterRepository meterRepository) {
        return Preconditions.checkNotNull(
                instance.provideDeviceRepository(connection, tableFactory, meterDataStore, meterRepository),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public DeviceRepository get() {
        // Java evaluates the arguments left to right, so connectionProvider.get runs first and
        // meterRepositoryProvider.get last; an exception in any of them stops get before the
        // module is called.
        return provideSession(module, connectionProvider.get(), tableFactoryProvider.get(),
                meterDataStoreProvider.get(), meterRepositoryProvider.get());
    }
}
