package com.selvomex.readyapp.di.module;

import com.selvomex.readyapp.logger.LoggerContract;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies LoggerContract via ApplicationModule.provideLocalStore, which runs again on every get.
 */
public final class NetworkMonitorFactory implements Factory<LoggerContract> {
    private final ApplicationModule module;

    public NetworkMonitorFactory(ApplicationModule module) {
        this.module = module;
    }

    public static NetworkMonitorFactory create(ApplicationModule module) {
        return new NetworkMonitorFactory(module);
    }

    /**
     * Throws NullPointerException if provideLocalStore returns null.
     */
    public static LoggerContract provideNetworkMonitor(ApplicationModule instance) {
        return Preconditions.checkNotNull(
                instance.provideLocalStore(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public LoggerContract get() {
        return provideNetworkMonitor(module);
    }
}
