/*
 * Supplies Android's PowerManager through Dagger's Factory by way of
 * ApplicationModule.providePowerManager, which looks the service up with getSystemService instead
 * of constructing it.
 */
package com.selvomex.readyapp.di.module;

import android.os.PowerManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class PowerManagerFactory implements Factory<PowerManager> {
    private final ApplicationModule module;

    public PowerManagerFactory(ApplicationModule module) {
        this.module = module;
    }

    public static PowerManagerFactory create(ApplicationModule module) {
        return new PowerManagerFactory(module);
    }

    public static PowerManager providePowerManager(ApplicationModule module) {
        PowerManager manager = module.providePowerManager();
        // getSystemService may return null, and this check then throws NullPointerException
        // instead of passing null on.
        Preconditions.checkNotNull(manager, "Cannot return null from a non-@Nullable @Provides method");
        return manager;
    }

    @Override
    public PowerManager get() {
        return providePowerManager(module);
    }
}
