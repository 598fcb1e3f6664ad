/*
 * Supplies RegisterTableSource by calling ApplicationModule.provideRegisterTable, reached from get
 * through the static provideRegisterReader.
 */
package com.selvomex.readyapp.di.module;

import com.selvomex.readyapp.loggermanager.registertable.RegisterTableSource;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class RegisterReaderFactory implements Factory<RegisterTableSource> {
    private final ApplicationModule module;

    public RegisterReaderFactory(ApplicationModule module) {
        this.module = module;
    }

    public static RegisterReaderFactory create(ApplicationModule module) {
        return new RegisterReaderFactory(module);
    }

    /**
     * Static entry for callers without a factory; a null from provideRegisterTable throws
     * NullPointerException with the given message.
     */
    public static RegisterTableSource provideRegisterReader(ApplicationModule instance) {
        return Preconditions.checkNotNull(
                instance.provideRegisterTable(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public RegisterTableSource get() {
        // Each call asks the module again; nothing is cached.
        return provideRegisterReader(module);
    }
}
