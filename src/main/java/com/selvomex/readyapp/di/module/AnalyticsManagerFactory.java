/*
 * Wraps ApplicationModule.provideAnalyticsManager as a Dagger Factory. Both get() and the static
 * provideAnalyticsManager call the module, and the module's version returns a new
 * LogFileAnalyticsManager that is already initialized with its context.
 */
package com.selvomex.readyapp.di.module;

import com.selvomex.readyapp.analytics.AnalyticsManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AnalyticsManagerFactory implements Factory<AnalyticsManager> {
    private final ApplicationModule module;

    public AnalyticsManagerFactory(ApplicationModule module) {
        this.module = module;
    }

    public static AnalyticsManagerFactory create(ApplicationModule module) {
        return new AnalyticsManagerFactory(module);
    }

    public static AnalyticsManager provideAnalyticsManager(ApplicationModule module) {
        AnalyticsManager analyticsManager = module.provideAnalyticsManager();
        // A null from the module is turned into a NullPointerException with this message instead
        // of being handed on.
        Preconditions.checkNotNull(analyticsManager, "Cannot return null from a non-@Nullable @Provides method");
        return analyticsManager;
    }

    @Override
    public AnalyticsManager get() {
        return provideAnalyticsManager(module);
    }
}
