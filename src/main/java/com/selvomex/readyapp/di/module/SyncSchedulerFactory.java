/*
 * Exposes ApplicationModule.provideRetrieveMeasurePointCountManager as a Factory; get and the
 * static provideSyncScheduler share one path that rejects a null result.
 */
package com.selvomex.readyapp.di.module;

import com.selvomex.readyapp.sync.RetrieveMeasurePointCountManager;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies RetrieveMeasurePointCountManager through ApplicationModule.provideRetrieveMeasurePointCountManager, and each
 * get calls the module again.
 */
public final class SyncSchedulerFactory
        implements Factory<RetrieveMeasurePointCountManager> {
    /**
     * Assigned once; not checked for null.
     */
    private final ApplicationModule module;

    public SyncSchedulerFactory(ApplicationModule module) {
        this.module = module;
    }

    /**
     * Adds nothing to the constructor.
     */
    public static SyncSchedulerFactory create(ApplicationModule module) {
        return new SyncSchedulerFactory(module);
    }

    /**
     * Preconditions.checkNotNull returns a non-null manager unchanged and throws
     * NullPointerException with the message otherwise, so no caller of get sees null.
     */
    public static RetrieveMeasurePointCountManager provideSyncScheduler(ApplicationModule instance) {
        return Preconditions.checkNotNull(
                instance.provideRetrieveMeasurePointCountManager(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public RetrieveMeasurePointCountManager get() {
        return provideSyncScheduler(module);
    }
}
