/*
 * Hands out a LocationService by calling ApplicationModule.provideLocationService from get through
 * the static provideLogStore.
 */
package com.selvomex.readyapp.di.module;

import app.location.LocationService;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies LocationService from ApplicationModule.provideLocationService and keeps no instance
 * between calls.
 */
public final class LogStoreFactory implements Factory<LocationService> {
    private final ApplicationModule module;

    public LogStoreFactory(ApplicationModule module) {
        this.module = module;
    }

    /**
     * Equivalent to the constructor; it adds no checks.
     */
    public static LogStoreFactory create(ApplicationModule module) {
        return new LogStoreFactory(module);
    }

    /**
     * Usable without a factory; a null from the module throws NullPointerException here instead of
     * being returned.
     */
    public static LocationService provideLogStore(ApplicationModule instance) {
        return Preconditions.checkNotNull(
                instance.provideLocationService(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public LocationService get() {
        return provideLogStore(module);
    }
}
