/*
 * Supplies the certificate store that the module builds with no CA bundle and no thumbprints. It
 * has the same SignedDataExtractor type as CaBundleFactory, so the two differ only in which
 * factory is wired in.
 */
package com.selvomex.readyapp.di.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import f.b.b.signing.SignedDataExtractor;

public final class EmptyCaBundleFactory implements Factory<SignedDataExtractor> {
    private final ApplicationModule module;

    public EmptyCaBundleFactory(ApplicationModule module) {
        this.module = module;
    }

    public static EmptyCaBundleFactory create(ApplicationModule module) {
        return new EmptyCaBundleFactory(module);
    }

    public static SignedDataExtractor provideNullCaBundle(ApplicationModule module) {
        SignedDataExtractor caBundleStore = module.provideNullCaBundle();
        // A null result throws NullPointerException with this message instead of being returned.
        Preconditions.checkNotNull(caBundleStore, "Cannot return null from a non-@Nullable @Provides method");
        return caBundleStore;
    }

    @Override
    public SignedDataExtractor get() {
        return provideNullCaBundle(module);
    }
}
