/*
 * Exposes the module's resource-backed certificate store as a Factory<SignedDataExtractor>. Each
 * get() goes through the static provideCaBundle, so the CA bundle stream and the thumbprint array
 * are read from resources again on every call.
 */
package com.selvomex.readyapp.di.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import f.b.b.signing.SignedDataExtractor;

public final class CaBundleFactory implements Factory<SignedDataExtractor> {
    private final ApplicationModule module;

    public CaBundleFactory(ApplicationModule module) {
        this.module = module;
    }

    public static CaBundleFactory create(ApplicationModule module) {
        return new CaBundleFactory(module);
    }

    public static SignedDataExtractor provideCaBundle(ApplicationModule module) {
        // Calls provideCaBundleStore, not provideNullCaBundle, which EmptyCaBundleFactory uses.
        SignedDataExtractor caBundleStore = module.provideCaBundleStore();
        Preconditions.checkNotNull(caBundleStore, "Cannot return null from a non-@Nullable @Provides method");
        return caBundleStore;
    }

    @Override
    public SignedDataExtractor get() {
        return provideCaBundle(module);
    }
}
