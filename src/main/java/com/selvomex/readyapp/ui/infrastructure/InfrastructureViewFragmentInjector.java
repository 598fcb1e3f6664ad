/*
 * Sets the fragment's three injected fields directly, one static method per field; this works
 * because the fields are package-private and this class shares the package.
 */
package com.selvomex.readyapp.ui.infrastructure;

import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.infrastructure.InfrastructureUpdater;
import com.selvomex.readyapp.cache.InfrastructureProvider;

public final class InfrastructureViewFragmentInjector {
    public static void injectDatabase(InfrastructureViewFragment target, PersistenceManager mDatabase) {
        target.mDatabase = mDatabase;
    }

    public static void injectCache(InfrastructureViewFragment target, InfrastructureProvider mInfrastructureCache) {
        target.mInfrastructureCache = mInfrastructureCache;
    }

    public static void injectUpdater(InfrastructureViewFragment target, InfrastructureUpdater updater) {
        target.updater = updater;
    }
}
