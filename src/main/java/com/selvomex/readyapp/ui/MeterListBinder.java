/*
 * Sets the two public fields of MeterListFragment that its MeterLoader reads when createLoader
 * runs, so they must be set before the fragment starts its loader.
 */
package com.selvomex.readyapp.ui;

import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.cache.MeterRepository;

public final class MeterListBinder {
    public static void bindDbHelper(MeterListFragment fragment, PersistenceManager persistenceManager) {
        fragment.dbHelper = persistenceManager;
    }

    public static void bindMeterRepository(MeterListFragment fragment, MeterRepository meterRepository) {
        fragment.meterRepository = meterRepository;
    }
}
