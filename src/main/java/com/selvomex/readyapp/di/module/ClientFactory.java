/*
 * Turns ApplicationModule.provideSoundManager into a Factory: get forwards to the static
 * provideClient, which also serves callers that hold a module but no factory.
 */
package com.selvomex.readyapp.di.module;

import com.selvomex.readyapp.util.SoundManager;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies SoundManager from ApplicationModule.provideSoundManager and needs no other
 * dependencies.
 */
public final class ClientFactory implements Factory<SoundManager> {
    private final ApplicationModule module;

    public ClientFactory(ApplicationModule module) {
        this.module = module;
    }

    public static ClientFactory create(ApplicationModule module) {
        return new ClientFactory(module);
    }

    /**
     * Checks the module's result with Preconditions.checkNotNull, so a null SoundManager ends in
     * NullPointerException carrying the given message.
     */
    public static SoundManager provideClient(ApplicationModule instance) {
        return Preconditions.checkNotNull(
                instance.provideSoundManager(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public SoundManager get() {
        return provideClient(module);
    }
}
