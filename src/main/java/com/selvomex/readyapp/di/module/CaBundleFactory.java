package com.selvomex.readyapp.di.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import shared.core.packit.signing.certificates.CaBundleStore;

/**
 * Each get() opens the raw CA bundle resource again through the module.
 */
public final class CaBundleFactory implements Factory<CaBundleStore> {
    private final ApplicationModule module;

    public CaBundleFactory(ApplicationModule module) {
        this.module = module;
    }

    public static CaBundleFactory create(ApplicationModule module) {
        return new CaBundleFactory(module);
    }

    /**
     * Static entry point that needs no factory instance. A null store throws NullPointerException
     * with the given message.
     */
    public static CaBundleStore provideCaBundle(ApplicationModule module) {
        CaBundleStore caBundleStore = module.provideCaBundleStore();
        Preconditions.checkNotNull(caBundleStore, "Cannot return null from a non-@Nullable @Provides method");
        return caBundleStore;
    }

    @Override
    public CaBundleStore get() {
        return provideCaBundle(module);
    }
}
