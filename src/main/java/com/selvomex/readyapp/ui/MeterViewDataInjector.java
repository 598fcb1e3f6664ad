/*
 * Assigns a PersistenceManager to the databaseHelper field of MeterViewActivity.InfoCodesFragment,
 * with no check; repeated calls overwrite.
 */
package com.selvomex.readyapp.ui;

import com.selvomex.readyapp.db.PersistenceManager;

public final class MeterViewDataInjector {
    public static void injectDatabaseHelper(
            MeterViewActivity.InfoCodesFragment instance,
            PersistenceManager databaseHelper) {
        instance.databaseHelper = databaseHelper;
    }
}
