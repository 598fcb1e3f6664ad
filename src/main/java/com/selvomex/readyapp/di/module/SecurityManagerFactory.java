/*
 * Supplies LoginManager from ApplicationModule.provideLoginManager; get and the static
 * provideSecurityManager share one null-checked path.
 */
package com.selvomex.readyapp.di.module;

import com.selvomex.readyapp.security.LoginManager;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies LoginManager from ApplicationModule.provideLoginManager and calls the module once
 * per get.
 */
public final class SecurityManagerFactory implements Factory<LoginManager> {
    /**
     * Final and set only by the constructor, which accepts null without complaint.
     */
    private final ApplicationModule module;

    public SecurityManagerFactory(ApplicationModule module) {
        this.module = module;
    }

    public static SecurityManagerFactory create(ApplicationModule module) {
        return new SecurityManagerFactory(module);
    }

    /**
     * Preconditions.checkNotNull passes a non-null LoginManager through unchanged and throws
     * NullPointerException with the message for null.
     */
    public static LoginManager provideSecurityManager(ApplicationModule instance) {
        return Preconditions.checkNotNull(
                instance.provideLoginManager(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public LoginManager get() {
        return provideSecurityManager(module);
    }
}
