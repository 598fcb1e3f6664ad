/*
 * Static setters for a SyncSelectGroupsFragment. setDatabase writes its preferences field, so one
 * PersistenceManager serves both the device name and the group queries.
 */
package com.selvomex.readyapp.ui.synchronization;

import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.sync.SyncFactory;

public final class SyncSelectGroupsFragmentInjector {

    public static void setSyncManager(SyncSelectGroupsFragment instance, SyncFactory syncManager) {
        instance.syncManager = syncManager;
    }

    public static void setDatabase(SyncSelectGroupsFragment instance, PersistenceManager database) {
        instance.preferences = database;
    }
}
