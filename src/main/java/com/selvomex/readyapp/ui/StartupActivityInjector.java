/*
 * Sets the database field of a StartupActivity to the given PersistenceManager by plain
 * assignment, with no check.
 */
package com.selvomex.readyapp.ui;

import com.selvomex.readyapp.db.PersistenceManager;

public final class StartupActivityInjector {
    public static void injectDatabase(
            StartupActivity instance,
            PersistenceManager database) {
        instance.database = database;
    }
}
