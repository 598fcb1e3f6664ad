/*
 * Supplies the module's MeterRepository through Dagger's Factory. provideMeterRepository is
 * protected and overridable, so a module subclass decides what get() returns; ApplicationModule's
 * own version builds a CacheProvider on the context.
 */
package com.selvomex.readyapp.di.module;

import com.selvomex.readyapp.cache.MeterRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Each get() asks the module again, so this factory keeps no MeterRepository of its own.
 */
public final class SettingsStoreFactory implements Factory<MeterRepository> {
    private final ApplicationModule module;

    public SettingsStoreFactory(ApplicationModule module) {
        this.module = module;
    }

    public static SettingsStoreFactory create(ApplicationModule module) {
        return new SettingsStoreFactory(module);
    }

    /**
     * Static path shared with get(); a null repository throws NullPointerException with this
     * message.
     */
    public static MeterRepository provideSettingsStore(ApplicationModule module) {
        MeterRepository meterRepository = module.provideMeterRepository();
        Preconditions.checkNotNull(meterRepository, "Cannot return null from a non-@Nullable @Provides method");
        return meterRepository;
    }

    @Override
    public MeterRepository get() {
        return provideSettingsStore(module);
    }
}
