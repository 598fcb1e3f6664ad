/*
 * Sets the package-private databaseHelper field of a SyncProviderImpl from outside that class.
 */
package com.selvomex.readyapp.sync;

import com.selvomex.readyapp.db.PersistenceManager;

public final class SyncProviderInjector {
    public static void setDatabaseHelper(SyncProviderImpl instance, PersistenceManager value) {
        instance.databaseHelper = value;
    }
}
