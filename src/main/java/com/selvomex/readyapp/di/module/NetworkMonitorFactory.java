/*
 * Builds a LoggerContract from a PersistenceManager: get fetches the PersistenceManager from
 * databaseProvider, then hands it with the module to the static provideNetworkMonitor, which calls
 * ApplicationModule.provideLoggerContract.
 */
package com.selvomex.readyapp.di.module;

import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.logger.LoggerContract;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies LoggerContract via ApplicationModule.provideLoggerContract, which runs again on every get.
 */
public final class NetworkMonitorFactory implements Factory<LoggerContract> {
    private final ApplicationModule module;

    /**
     * Kept as a Provider and only called inside get, so building the factory fetches no
     * PersistenceManager.
     */
    private final Provider<PersistenceManager> databaseProvider;

    public NetworkMonitorFactory(ApplicationModule module, Provider<PersistenceManager> databaseProvider) {
        this.module = module;
        this.databaseProvider = databaseProvider;
    }

    public static NetworkMonitorFactory create(ApplicationModule module, Provider<PersistenceManager> databaseProvider) {
        return new NetworkMonitorFactory(module, databaseProvider);
    }

    /**
     * Throws NullPointerException if provideLoggerContract returns null.
     */
    public static LoggerContract provideNetworkMonitor(ApplicationModule instance, PersistenceManager database) {
        return Preconditions.checkNotNull(
                instance.provideLoggerContract(database),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public LoggerContract get() {
        // databaseProvider is asked once per get; whether that yields one shared
        // PersistenceManager depends on that provider.
        return provideNetworkMonitor(module, databaseProvider.get());
    }
}
