/*
 * Adapts ApplicationModule.provideLoggerManager2 to the Factory interface; get, the static
 * provideCryptoEngine and create are its three entry points.
 */
package com.selvomex.readyapp.di.module;

import com.selvomex.readyapp.logger2.LoggerManager2;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies LoggerManager2 from ApplicationModule.provideLoggerManager2 and keeps no instance of its
 * own.
 */
public final class CryptoEngineFactory implements Factory<LoggerManager2> {
    private final ApplicationModule module;

    public CryptoEngineFactory(ApplicationModule module) {
        this.module = module;
    }

    public static CryptoEngineFactory create(ApplicationModule module) {
        return new CryptoEngineFactory(module);
    }

    /**
     * Callable without a factory; any null from provideLoggerManager2 becomes a
     * NullPointerException here.
     */
    public static LoggerManager2 provideCryptoEngine(ApplicationModule instance) {
        return Preconditions.checkNotNull(
                instance.provideLoggerManager2(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public LoggerManager2 get() {
        // Calls the module afresh each time, so reuse of one LoggerManager2 depends on the module.
        return provideCryptoEngine(module);
    }
}
