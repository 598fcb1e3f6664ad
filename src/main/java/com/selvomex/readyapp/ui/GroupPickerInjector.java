/*
 * Static setters that assign the meter repository and database helper directly to the matching
 * package-visible fields of a GroupPickerFragment.
 */
package com.selvomex.readyapp.ui;

import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.cache.MeterRepository;

public final class GroupPickerInjector {
    public static void setMeterRepository(final GroupPickerFragment instance, final MeterRepository meterRepository) {
        instance.meterRepository = meterRepository;
    }

    public static void setDatabaseHelper(final GroupPickerFragment instance, final PersistenceManager databaseHelper) {
        instance.databaseHelper = databaseHelper;
    }
}
