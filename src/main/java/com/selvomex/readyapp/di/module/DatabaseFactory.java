/*
 * Hands out the module's PersistenceManager through Dagger's Factory. get() delegates to the
 * static provideDatabase, which calls the overridable ApplicationModule.provideDatabase, so a
 * module subclass changes what this factory returns.
 */
package com.selvomex.readyapp.di.module;

import com.selvomex.readyapp.db.PersistenceManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DatabaseFactory implements Factory<PersistenceManager> {
    private final ApplicationModule module;

    public DatabaseFactory(ApplicationModule module) {
        this.module = module;
    }

    public static DatabaseFactory create(ApplicationModule module) {
        return new DatabaseFactory(module);
    }

    public static PersistenceManager provideDatabase(ApplicationModule module) {
        PersistenceManager persistenceManager = module.provideDatabase();
        // A null from the module becomes a NullPointerException here rather than at first use of
        // the database.
        Preconditions.checkNotNull(persistenceManager, "Cannot return null from a non-@Nullable @Provides method");
        return persistenceManager;
    }

    @Override
    public PersistenceManager get() {
        return provideDatabase(module);
    }
}
