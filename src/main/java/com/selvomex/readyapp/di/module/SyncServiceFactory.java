/*
 * Supplies OperationFactory from ApplicationModule.provideOperationFactory; get forwards to the
 * static provideSyncService with the stored module.
 */
package com.selvomex.readyapp.di.module;

import com.selvomex.readyapp.sync.OperationFactory;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies OperationFactory via ApplicationModule.provideOperationFactory, which runs again on each
 * get.
 */
public final class SyncServiceFactory implements Factory<OperationFactory> {
    /**
     * Final, set once, never null-checked.
     */
    private final ApplicationModule module;

    public SyncServiceFactory(ApplicationModule module) {
        this.module = module;
    }

    /**
     * Equivalent to the constructor.
     */
    public static SyncServiceFactory create(ApplicationModule module) {
        return new SyncServiceFactory(module);
    }

    /**
     * Usable without a factory instance; a null OperationFactory throws NullPointerException here
     * rather than being returned.
     */
    public static OperationFactory provideSyncService(ApplicationModule instance) {
        return Preconditions.checkNotNull(
                instance.provideOperationFactory(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public OperationFactory get() {
        return provideSyncService(module);
    }
}
