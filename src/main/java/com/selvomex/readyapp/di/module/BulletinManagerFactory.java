/*
 * Adapts ApplicationModule.provideBulletinManager to Dagger's Factory interface. Both get() and
 * the static provideBulletinManager ask the module, and its version builds a new BulletinManager
 * with its own AndroidMinimumVersionBulletin on each call.
 */
package com.selvomex.readyapp.di.module;

import com.selvomex.readyapp.bulletin.BulletinManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class BulletinManagerFactory implements Factory<BulletinManager> {
    private final ApplicationModule module;

    public BulletinManagerFactory(ApplicationModule module) {
        this.module = module;
    }

    public static BulletinManagerFactory create(ApplicationModule module) {
        return new BulletinManagerFactory(module);
    }

    public static BulletinManager provideBulletinManager(ApplicationModule module) {
        BulletinManager bulletinManager = module.provideBulletinManager();
        // Turns a null from the module into a NullPointerException that carries this message.
        Preconditions.checkNotNull(bulletinManager, "Cannot return null from a non-@Nullable @Provides method");
        return bulletinManager;
    }

    @Override
    public BulletinManager get() {
        return provideBulletinManager(module);
    }
}
