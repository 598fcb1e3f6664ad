/*
 * Static setters that fill CachedInfrastructureProvider's package-private store and persistence
 * manager fields from outside; both must be set before the provider loads anything.
 */
package com.selvomex.readyapp.cache;

import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.infrastructure.InfrastructureStore;

public final class InfrastructureProviderInjector {
    public static void setPersistenceManager(CachedInfrastructureProvider target, PersistenceManager value) {
        target.persistenceManager = value;
    }

    public static void setInfrastructureDao(CachedInfrastructureProvider target, InfrastructureStore value) {
        target.infrastructureDao = value;
    }
}
