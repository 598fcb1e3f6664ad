package com.selvomex.readyapp.di.module;

import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.meter.DeviceRepository;
import com.selvomex.readyapp.meter.UpdateController;
import com.selvomex.androidutils.reader.ReaderManager;
import f.b.b.crypto.Decryptor;
import f.b.b.signing.SignedDataExtractor;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies UpdateController from ApplicationModule.provideMeterService. That method takes seven
 * dependencies, including a DeviceRepository that comes from its own provider.
 */
public final class SessionControllerFactory implements Factory<UpdateController> {
    private final ApplicationModule module;

    private final Provider<PersistenceManager> databaseProvider;

    private final Provider<Decryptor> clockProvider;

    private final Provider<SignedDataExtractor> uuidProvider;

    private final Provider<MeterRepository> settingsProvider;

    private final Provider<KmpConnection> meterProvider;

    private final Provider<ReaderManager> readerProvider;

    private final Provider<DeviceRepository> deviceSessionProvider;

    public SessionControllerFactory(ApplicationModule module,
            Provider<PersistenceManager> databaseProvider, Provider<Decryptor> clockProvider,
            Provider<SignedDataExtractor> uuidProvider, Provider<MeterRepository> settingsProvider,
            Provider<KmpConnection> meterProvider, Provider<ReaderManager> readerProvider,
            Provider<DeviceRepository> deviceSessionProvider) {
        this.module = module;
        this.databaseProvider = databaseProvider;
        this.clockProvider = clockProvider;
        this.uuidProvider = uuidProvider;
        this.settingsProvider = settingsProvider;
        this.meterProvider = meterProvider;
        this.readerProvider = readerProvider;
        this.deviceSessionProvider = deviceSessionProvider;
    }

    public static SessionControllerFactory create(ApplicationModule module,
            Provider<PersistenceManager> databaseProvider, Provider<Decryptor> clockProvider,
            Provider<SignedDataExtractor> uuidProvider, Provider<MeterRepository> settingsProvider,
            Provider<KmpConnection> meterProvider, Provider<ReaderManager> readerProvider,
            Provider<DeviceRepository> deviceSessionProvider) {
        return new SessionControllerFactory(
                module, databaseProvider, clockProvider, uuidProvider, settingsProvider,
                meterProvider, readerProvider, deviceSessionProvider);
    }

    /**
     * Parameters follow provideMeterService in order: data store, decryptor, signed data
     * extractor, meter repository, connection, reader, device repository. A null result throws
     * NullPointerException rather than reaching consumers.
     */
    public static UpdateController provideSessionController(ApplicationModule instance,
            PersistenceManager database, Decryptor clock, SignedDataExtractor uuid,
            MeterRepository settings, KmpConnection meter, ReaderManager reader,
            DeviceRepository deviceSession) {
        return Preconditions
                .checkNotNull(
                        instance.provideMeterService(
                                database, clock, uuid, settings, meter, reader, deviceSession),
                        "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public UpdateController get() {
        // Every call resolves all seven providers, so a fresh DeviceRepository is requested each
        // time unless its provider shares one instance.
        return provideSessionController(module, databaseProvider.get(), clockProvider.get(),
                uuidProvider.get(), settingsProvider.get(), meterProvider.get(), readerProvider.get(),
                deviceSessionProvider.get());
    }
}
