/*
 * Hands out a MeterExchangeView by routing get through the static provideAnalytics, which asks the
 * held ApplicationModule and rejects a null answer.
 */
package com.selvomex.readyapp.di.module;

import com.selvomex.readyapp.meterexchange.MeterExchangeView;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies MeterExchangeView from ApplicationModule.provideMeterExchanger, which is called again on each
 * get.
 */
public final class AnalyticsFactory implements Factory<MeterExchangeView> {
    /**
     * Set once in the constructor and never replaced; a null module is not caught here but fails
     * with NullPointerException on the first get.
     */
    private final ApplicationModule module;

    public AnalyticsFactory(ApplicationModule module) {
        this.module = module;
    }

    public static AnalyticsFactory create(ApplicationModule module) {
        return new AnalyticsFactory(module);
    }

    public static MeterExchangeView provideAnalytics(ApplicationModule instance) {
        return Preconditions.checkNotNull(
                instance.provideMeterExchanger(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public MeterExchangeView get() {
        return provideAnalytics(module);
    }
}
