/*
 * Sets the activity's databaseHelper field directly to the given PersistenceManager, with no
 * checks on either argument.
 */
package com.selvomex.readyapp.ui;

import com.selvomex.readyapp.db.PersistenceManager;

/**
 * Injects the database into DeviceUpdateMenuActivity.
 */
public final class DeviceUpdateMenuInjector {
    public static void injectDatabase(DeviceUpdateMenuActivity activity, PersistenceManager database) {
        activity.databaseHelper = database;
    }
}
