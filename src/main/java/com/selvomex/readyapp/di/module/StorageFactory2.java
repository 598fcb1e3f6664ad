/*
 * Supplies InfrastructureUpdater from ApplicationModule.provideInfrastructureUpdater; get forwards
 * to the static provideStorage with the stored module and keeps nothing between calls.
 */
package com.selvomex.readyapp.di.module;

import com.selvomex.readyapp.infrastructure.InfrastructureUpdater;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class StorageFactory2 implements Factory<InfrastructureUpdater> {
    private final ApplicationModule module;

    public StorageFactory2(ApplicationModule module) {
        this.module = module;
    }

    /**
     * Same as the constructor.
     */
    public static StorageFactory2 create(ApplicationModule module) {
        return new StorageFactory2(module);
    }

    /**
     * Static so it works without a factory; a null result throws NullPointerException with the
     * given message.
     */
    public static InfrastructureUpdater provideStorage(ApplicationModule instance) {
        return Preconditions.checkNotNull(
                instance.provideInfrastructureUpdater(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public InfrastructureUpdater get() {
        return provideStorage(module);
    }
}
