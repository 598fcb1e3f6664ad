/*
 * Hands out the module's UpdateManager, which ApplicationModule builds as an AmiStateChecker on
 * its context, through Dagger's Factory interface.
 */
package com.selvomex.readyapp.di.module;

import com.selvomex.readyapp.meter.UpdateManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Each get() asks the module again, so every call yields a new UpdateManager.
 */
public final class LoginSessionFactory implements Factory<UpdateManager> {
    private final ApplicationModule module;

    public LoginSessionFactory(ApplicationModule module) {
        this.module = module;
    }

    public static LoginSessionFactory create(ApplicationModule module) {
        return new LoginSessionFactory(module);
    }

    /**
     * Calls provideUpdateManager and rejects a null result with a NullPointerException carrying
     * this message; get() takes this same path.
     */
    public static UpdateManager provideLoginSession(ApplicationModule module) {
        UpdateManager updateManager = module.provideUpdateManager();
        Preconditions.checkNotNull(updateManager, "Cannot return null from a non-@Nullable @Provides method");
        return updateManager;
    }

    @Override
    public UpdateManager get() {
        return provideLoginSession(module);
    }
}
