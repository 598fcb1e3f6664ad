/*
 * Stores a PersistenceManager in the database field of the wizard's nested
 * SelectUpdateFileFragment.
 */
package com.selvomex.readyapp.ui.deviceupdate;

import com.selvomex.readyapp.db.PersistenceManager;

public final class SelectUpdateFileFragmentInjector {
  public static void injectDatabase(DeviceUpdateWizardActivity.SelectUpdateFileFragment target,
      PersistenceManager database) {
    target.database = database;
  }
}
