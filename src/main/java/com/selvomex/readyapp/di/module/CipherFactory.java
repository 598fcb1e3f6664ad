/*
 * Supplies the module's Decryptor through Dagger's Factory. Every get() calls the static
 * provideEncryptionCipher, which asks the module for an IvDecryptor over AES-CTR and throws
 * NullPointerException if the module returns null.
 */
package com.selvomex.readyapp.di.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import f.b.b.crypto.Decryptor;

/**
 * Holds only the module, so the key resource is read when get() runs, not when this factory is
 * created.
 */
public final class CipherFactory implements Factory<Decryptor> {
    private final ApplicationModule module;

    public CipherFactory(ApplicationModule module) {
        this.module = module;
    }

    public static CipherFactory create(ApplicationModule module) {
        return new CipherFactory(module);
    }

    public static Decryptor provideEncryptionCipher(ApplicationModule module) {
        Decryptor decryptor = module.provideEncryptionCipher();
        Preconditions.checkNotNull(decryptor, "Cannot return null from a non-@Nullable @Provides method");
        return decryptor;
    }

    @Override
    public Decryptor get() {
        return provideEncryptionCipher(module);
    }
}
