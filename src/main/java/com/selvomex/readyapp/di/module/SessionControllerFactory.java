/*
 * Assembles an UpdateController from seven dependencies, each held as a Provider: a
 * PersistenceManager, a Decryptor, a SignedDataExtractor, a MeterRepository, a KmpConnection, a
 * ReaderManager and a DeviceRepository. get calls the seven providers and forwards their results
 * with the module to the static provideSessionController, which calls
 * ApplicationModule.provideUpdateController. Nothing is cached, so each get repeats all seven
 * provider calls and one module call.
 */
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
 * Supplies UpdateController from ApplicationModule.provideUpdateController. That method takes seven
 * dependencies, including a DeviceRepository that comes from its own provider.
 */
public final class SessionControllerFactory implements Factory<UpdateController> {
    private final ApplicationModule module;

    /**
     * All seven providers are stored and not called here, so building the factory fetches no
     * dependency and a null provider fails only on the first get.
     */
    private final Provider<PersistenceManager> databaseProvider;

    /**
     * Decryptor and SignedDataExtractor are forwarded untouched; this class never calls them.
     */
    private final Provider<Decryptor> decryptorProvider;

    private final Provider<SignedDataExtractor> signedDataExtractorProvider;

    private final Provider<MeterRepository> meterRepositoryProvider;

    private final Provider<KmpConnection> connectionProvider;

    private final Provider<ReaderManager> readerProvider;

    private final Provider<DeviceRepository> deviceRepositoryProvider;

    /**
     * Each Provider has a distinct type, so a misordered argument in create or here fails to
     * compile rather than wiring the wrong dependency.
     */
    public SessionControllerFactory(ApplicationModule module,
            Provider<PersistenceManager> databaseProvider, Provider<Decryptor> decryptorProvider,
            Provider<SignedDataExtractor> signedDataExtractorProvider, Provider<MeterRepository> meterRepositoryProvider,
            Provider<KmpConnection> connectionProvider, Provider<ReaderManager> readerProvider,
            Provider<DeviceRepository> deviceRepositoryProvider) {
        this.module = module;
        this.databaseProvider = databaseProvider;
        this.decryptorProvider = decryptorProvider;
        this.signedDataExtractorProvider = signedDataExtractorProvider;
        this.meterRepositoryProvider = meterRepositoryProvider;
        this.connectionProvider = connectionProvider;
        this.readerProvider = readerProvider;
        this.deviceRepositoryProvider = deviceRepositoryProvider;
    }

    /**
     * Forwards to the constructor unchanged and adds no checks.
     */
    public static SessionControllerFactory create(ApplicationModule module,
            Provider<PersistenceManager> databaseProvider, Provider<Decryptor> decryptorProvider,
            Provider<SignedDataExtractor> signedDataExtractorProvider, Provider<MeterRepository> meterRepositoryProvider,
            Provider<KmpConnection> connectionProvider, Provider<ReaderManager> readerProvider,
            Provider<DeviceRepository> deviceRepositoryProvider) {
        return new SessionControllerFactory(
                module, databaseProvider, decryptorProvider, signedDataExtractorProvider, meterRepositoryProvider,
                connectionProvider, readerProvider, deviceRepositoryProvider);
    }

    /**
     * Parameters follow provideUpdateController in order: data store, decryptor, signed data
     * extractor, meter repository, connection, reader, device repository. A null result throws
     * NullPointerException rather than reaching consumers.
     */
    public static UpdateController provideSessionController(ApplicationModule instance,
            PersistenceManager database, Decryptor decryptor, SignedDataExtractor signedDataExtractor,
            MeterRepository meterRepository, KmpConnection connection, ReaderManager reader,
            DeviceRepository deviceRepository) {
        // Only the module's return value is checked; the seven arguments reach
        // provideUpdateController without null checks here.
        return Preconditions
                .checkNotNull(
                        instance.provideUpdateController(
                                database, decryptor, signedDataExtractor, meterRepository, connection, reader, deviceRepository),
                        "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public UpdateController get() {
        // Arguments are evaluated left to right, so databaseProvider.get runs first and
        // deviceRepositoryProvider.get last; if any provider throws, the later providers and
        // provideUpdateController are not called.
        return provideSessionController(module, databaseProvider.get(), decryptorProvider.get(),
                signedDataExtractorProvider.get(), meterRepositoryProvider.get(), connectionProvider.get(), readerProvider.get(),
                deviceRepositoryProvider.get());
    }
}
