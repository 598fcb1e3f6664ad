/*
 * Serves MeterExchangeDao through get, which calls the static provideDatabaseHelper with the held
 * module and null-checks the result.
 */
package com.selvomex.readyapp.di.module;

import com.selvomex.readyapp.db.MeterExchangeDao;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies MeterExchangeDao via ApplicationModule.provideMeterExchangeDao, and each get calls the
 * module again.
 */
public final class DatabaseHelperFactory implements Factory<MeterExchangeDao> {
    /**
     * Final and assigned once; the constructor does not check it for null.
     */
    private final ApplicationModule module;

    public DatabaseHelperFactory(ApplicationModule module) {
        this.module = module;
    }

    public static DatabaseHelperFactory create(ApplicationModule module) {
        return new DatabaseHelperFactory(module);
    }

    /**
     * A null from provideMeterExchangeDao throws NullPointerException with the given message
     * rather than reaching the caller.
     */
    public static MeterExchangeDao provideDatabaseHelper(ApplicationModule instance) {
        return Preconditions.checkNotNull(
                instance.provideMeterExchangeDao(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public MeterExchangeDao get() {
        return provideDatabaseHelper(module);
    }
}
