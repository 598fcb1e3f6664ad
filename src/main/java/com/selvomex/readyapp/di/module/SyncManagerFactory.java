/*
 * Wraps ApplicationModule.provideSyncFactory in a Factory; get forwards to the static
 * provideSyncManager, which callers holding only a module may also use.
 */
package com.selvomex.readyapp.di.module;

import com.selvomex.readyapp.sync.SyncFactory;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies SyncFactory via ApplicationModule.provideSyncFactory and keeps nothing between calls.
 */
public final class SyncManagerFactory implements Factory<SyncFactory> {
    /**
     * Final and set once; the constructor does not reject null, so a null module shows up as
     * NullPointerException when get runs.
     */
    private final ApplicationModule module;

    public SyncManagerFactory(ApplicationModule module) {
        this.module = module;
    }

    public static SyncManagerFactory create(ApplicationModule module) {
        return new SyncManagerFactory(module);
    }

    /**
     * A null from provideSyncFactory throws NullPointerException.
     */
    public static SyncFactory provideSyncManager(ApplicationModule instance) {
        return Preconditions.checkNotNull(
                instance.provideSyncFactory(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public SyncFactory get() {
        // Two calls return the same object only if the module does.
        return provideSyncManager(module);
    }
}
