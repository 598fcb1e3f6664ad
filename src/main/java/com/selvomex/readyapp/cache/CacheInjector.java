/*
 * Assigns the persistence manager and meter data store into a CacheProvider's package-visible
 * fields, which its cache loads and server API check then read.
 */
package com.selvomex.readyapp.cache;

import com.selvomex.readyapp.db.MeterDataStore;
import com.selvomex.readyapp.db.PersistenceManager;

public final class CacheInjector {

    public static void injectDatabase(final CacheProvider injectee, final PersistenceManager database) {
        injectee.database = database;
    }

    public static void injectMeterDataStore(final CacheProvider injectee, final MeterDataStore meterDataStore) {
        injectee.meterDataStore = meterDataStore;
    }
}
