package com.selvomex.readyapp.di.module;

import com.selvomex.readyapp.ui.map.ContextMarkerIconCache;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Each get() calls the module again, so this factory adds no caching of its own.
 */
public final class UiNavigatorFactory implements Factory<ContextMarkerIconCache> {
    private final ApplicationModule module;

    public UiNavigatorFactory(ApplicationModule module) {
        this.module = module;
    }

    public static UiNavigatorFactory create(ApplicationModule module) {
        return new UiNavigatorFactory(module);
    }

    /**
     * Static so a caller can obtain an icon cache without a factory instance. A null from the module
     * throws NullPointerException with this message.
     */
    public static ContextMarkerIconCache provideUiNavigator(ApplicationModule module) {
        ContextMarkerIconCache contextMarkerIconCache = module.provideContextMarkerIconCache();
        Preconditions.checkNotNull(contextMarkerIconCache, "Cannot return null from a non-@Nullable @Provides method");
        return contextMarkerIconCache;
    }

    @Override
    public ContextMarkerIconCache get() {
        return provideUiNavigator(module);
    }
}
