package com.selvomex.readyapp.di.module;

import com.selvomex.readyapp.cache.InfrastructureProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * The factory name says repository, but it calls provideInfrastructureProvider. Each get() builds a new
 * CachedInfrastructureProvider.
 */
public final class SettingsRepositoryFactory implements Factory<InfrastructureProvider> {
    private final ApplicationModule module;

    public SettingsRepositoryFactory(ApplicationModule module) {
        this.module = module;
    }

    public static SettingsRepositoryFactory create(ApplicationModule module) {
        return new SettingsRepositoryFactory(module);
    }

    /**
     * Static entry point that needs no factory instance. If provideInfrastructureProvider returns null,
     * NullPointerException is thrown with this message.
     */
    public static InfrastructureProvider provideSettingsRepository(ApplicationModule module) {
        InfrastructureProvider infrastructureProvider = module.provideInfrastructureProvider();
        Preconditions.checkNotNull(infrastructureProvider, "Cannot return null from a non-@Nullable @Provides method");
        return infrastructureProvider;
    }

    @Override
    public InfrastructureProvider get() {
        return provideSettingsRepository(module);
    }
}
