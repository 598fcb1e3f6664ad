/*
 * Setters that assign the fragment's package-private syncFactory and databaseHelper fields, which
 * its loader and device-name callback then read; they hold no state of their own.
 */
package com.selvomex.readyapp.ui.synchronization;

import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.sync.SyncFactory;

public final class SyncSelectOrdersInjector
{
  public static void setSyncFactory(SyncSelectOrdersFragment paramSyncSelectOrdersFragment, SyncFactory paramSyncFactory)
  {
    paramSyncSelectOrdersFragment.syncFactory = paramSyncFactory;
  }

  public static void setDatabaseHelper(SyncSelectOrdersFragment paramSyncSelectOrdersFragment, PersistenceManager paramPersistenceManager)
  {
    paramSyncSelectOrdersFragment.databaseHelper = paramPersistenceManager;
  }
}
