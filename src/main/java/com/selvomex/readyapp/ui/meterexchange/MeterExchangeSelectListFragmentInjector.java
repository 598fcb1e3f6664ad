/*
 * Static setters that give the select-list fragment its persistence manager and meter repository
 * by writing its package-visible fields, with no checks.
 */
package com.selvomex.readyapp.ui.meterexchange;

import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.cache.MeterRepository;

public final class MeterExchangeSelectListFragmentInjector {

    public static void injectDatabase(MeterExchangeSelectListFragment target, PersistenceManager database) {
        target.database = database;
    }

    public static void injectCachedMeters(MeterExchangeSelectListFragment target, MeterRepository cachedMeters) {
        target.cachedMeters = cachedMeters;
    }
}
