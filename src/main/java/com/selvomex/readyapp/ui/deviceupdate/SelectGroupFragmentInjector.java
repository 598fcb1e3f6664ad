/*
 * Static setters that store the update controller and persistence manager in fields of the
 * wizard's nested SelectGroupFragment, plainly assigning each given reference.
 */
package com.selvomex.readyapp.ui.deviceupdate;

import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.meter.UpdateController;

public final class SelectGroupFragmentInjector {
  public static void injectUpdateManager(DeviceUpdateWizardActivity.SelectGroupFragment target,
      UpdateController updateManager) {
    target.updateManager = updateManager;
  }

  /**
   * The PersistenceManager is stored in the fragment's database field.
   */
  public static void injectDatabase(DeviceUpdateWizardActivity.SelectGroupFragment target,
      PersistenceManager database) {
    target.database = database;
  }
}
