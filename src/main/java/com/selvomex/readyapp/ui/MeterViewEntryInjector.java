/*
 * Assigns a PersistenceManager to the databaseHelper field of MeterViewActivity.CustomerFragment,
 * with no check; repeated calls overwrite.
 */
package com.selvomex.readyapp.ui;

import com.selvomex.readyapp.db.PersistenceManager;

public final class MeterViewEntryInjector {
    public static void injectDatabaseHelper(
            MeterViewActivity.CustomerFragment instance,
            PersistenceManager databaseHelper) {
        instance.databaseHelper = databaseHelper;
    }
}
