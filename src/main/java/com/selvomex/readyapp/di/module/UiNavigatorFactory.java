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
     * Static so a caller can obtain a navigator without a factory instance. A null from the module
     * throws NullPointerException with this message.
     */
    public static ContextMarkerIconCache provideUiNavigator(ApplicationModule module) {
        ContextMarkerIconCache uiNavigator = module.provideContextMarkerIconCache();
        Preconditions.checkNotNull(uiNavigator, "Cannot return null from a non-@Nullable @Provides method");
        return uiNavigator;
    }

    @Override
    public ContextMarkerIconCache get() {
        return provideUiNavigator(module);
    }
}
