/*
 * Exposes ApplicationModule.provideReaderManager as a Factory; get forwards to the static
 * provideReader, which rejects a null result.
 */
package com.selvomex.readyapp.di.module;

import com.selvomex.androidutils.reader.ReaderManager;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies ReaderManager from ApplicationModule.provideReaderManager and needs no other
 * dependencies.
 */
public final class ReaderFactory implements Factory<ReaderManager> {
    private final ApplicationModule module;

    public ReaderFactory(ApplicationModule module) {
        this.module = module;
    }

    public static ReaderFactory create(ApplicationModule module) {
        return new ReaderFactory(module);
    }

    /**
     * Static so a caller holding only a module can get a checked ReaderManager; null throws
     * NullPointerException with the message.
     */
    public static ReaderManager provideReader(ApplicationModule instance) {
        return Preconditions.checkNotNull(
                instance.provideReaderManager(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public ReaderManager get() {
        // Nothing is cached between calls.
        return provideReader(module);
    }
}
