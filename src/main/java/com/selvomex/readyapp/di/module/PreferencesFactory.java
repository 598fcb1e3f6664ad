/*
 * Wraps ApplicationModule.provideInfrastructureStore in a Factory that needs nothing but the
 * module; create and the constructor build the same thing.
 */
package com.selvomex.readyapp.di.module;

import com.selvomex.readyapp.infrastructure.InfrastructureStore;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies InfrastructureStore via ApplicationModule.provideInfrastructureStore and calls the module once
 * per get.
 */
public final class PreferencesFactory implements Factory<InfrastructureStore> {
    /**
     * Final and set once; a null module is not caught until get calls into it, which then throws
     * NullPointerException.
     */
    private final ApplicationModule module;

    public PreferencesFactory(ApplicationModule module) {
        this.module = module;
    }

    public static PreferencesFactory create(ApplicationModule module) {
        return new PreferencesFactory(module);
    }

    /**
     * Throws NullPointerException if provideInfrastructureStore returns null.
     */
    public static InfrastructureStore providePreferences(ApplicationModule instance) {
        return Preconditions.checkNotNull(
                instance.provideInfrastructureStore(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public InfrastructureStore get() {
        // Delegates to the static method so both paths share the same null check.
        return providePreferences(module);
    }
}
