/*
 * Builds a DeviceCheckService from a KmpConnection and a ReaderManager. get obtains the connection
 * first and the reader second, then passes both with the module to the static provideReadout,
 * which calls ApplicationModule.provideDeviceCheckService and throws NullPointerException if it
 * returns null.
 */
package com.selvomex.readyapp.di.module;

import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.model.DeviceCheckService;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies DeviceCheckService by delegating to ApplicationModule.provideDeviceCheckService. It keeps no
 * instance of its own, so whether results are shared is decided by whatever wraps this factory.
 */
public final class ReadoutServiceFactory
        implements Factory<DeviceCheckService> {
    private final ApplicationModule module;

    /**
     * Both providers are stored and only called in get, so construction fetches no dependency.
     */
    private final Provider<KmpConnection> connectionProvider;

    private final Provider<ReaderManager> readerProvider;

    public ReadoutServiceFactory(ApplicationModule module, Provider<KmpConnection> connectionProvider,
            Provider<ReaderManager> readerProvider) {
        this.module = module;
        this.connectionProvider = connectionProvider;
        this.readerProvider = readerProvider;
    }

    /**
     * Same as the constructor; no argument is checked.
     */
    public static ReadoutServiceFactory create(ApplicationModule module,
            Provider<KmpConnection> connectionProvider, Provider<ReaderManager> readerProvider) {
        return new ReadoutServiceFactory(module, connectionProvider, readerProvider);
    }

    /**
     * Parameters are passed in provideDeviceCheckService's order: connection, then reader.
     */
    public static DeviceCheckService provideReadout(ApplicationModule instance,
            KmpConnection connection, ReaderManager reader) {
        return Preconditions.checkNotNull(
                instance.provideDeviceCheckService(connection, reader),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public DeviceCheckService get() {
        // If connectionProvider.get throws, readerProvider.get and the module are never called.
        return provideReadout(module, connectionProvider.get(), readerProvider.get());
    }
}
