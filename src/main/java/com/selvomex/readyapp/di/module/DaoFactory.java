/*
 * Builds a MeterDataStore from a PersistenceManager. get() first pulls a database from the
 * injected provider, then passes it to ApplicationModule.provideMeterDataStore, which wraps it in
 * a MeterUpdaterImpl. The static provideDao lets a caller skip the provider and pass a
 * PersistenceManager it already holds.
 */
package com.selvomex.readyapp.di.module;

import com.selvomex.readyapp.db.MeterDataStore;
import com.selvomex.readyapp.db.PersistenceManager;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DaoFactory implements Factory<MeterDataStore> {
    private final ApplicationModule module;
    private final Provider<PersistenceManager> provider;

    public DaoFactory(ApplicationModule module, Provider<PersistenceManager> provider) {
        this.module = module;
        this.provider = provider;
    }

    public static DaoFactory create(ApplicationModule module, Provider<PersistenceManager> provider) {
        return new DaoFactory(module, provider);
    }

    public static MeterDataStore provideDao(ApplicationModule module, PersistenceManager persistenceManager) {
        MeterDataStore meterDataStore = module.provideMeterDataStore(persistenceManager);
        Preconditions.checkNotNull(meterDataStore, "Cannot return null from a non-@Nullable @Provides method");
        return meterDataStore;
    }

    @Override
    public MeterDataStore get() {
        // provider.get() runs on every call, so whether the stores built here share one database
        // depends entirely on that provider.
        return provideDao(module, provider.get());
    }
}
