/*
 * Exposes ApplicationModule.provideMarkerFilter as a Factory; get forwards to the static
 * provideScreenModel, which rejects a null result.
 */
package com.selvomex.readyapp.di.module;

import com.selvomex.readyapp.ui.map.MarkerFilter;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies MarkerFilter from ApplicationModule.provideMarkerFilter and calls it again on each get.
 */
public final class ScreenModelFactory implements Factory<MarkerFilter> {
    /**
     * Set once; not checked for null.
     */
    private final ApplicationModule module;

    public ScreenModelFactory(ApplicationModule module) {
        this.module = module;
    }

    public static ScreenModelFactory create(ApplicationModule module) {
        return new ScreenModelFactory(module);
    }

    /**
     * Static so callers can use it without a factory; a null MarkerFilter throws
     * NullPointerException with the given message.
     */
    public static MarkerFilter provideScreenModel(ApplicationModule instance) {
        return Preconditions.checkNotNull(
                instance.provideMarkerFilter(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public MarkerFilter get() {
        return provideScreenModel(module);
    }
}
