/*
 * Stores the update controller in the updateManager field of the wizard's nested
 * UpdateStatusFragment.
 */
package com.selvomex.readyapp.ui.deviceupdate;

import com.selvomex.readyapp.meter.UpdateController;

public final class UpdateStatusFragmentInjector {
  public static void injectUpdateManager(DeviceUpdateWizardActivity.UpdateStatusFragment target,
      UpdateController updateManager) {
    target.updateManager = updateManager;
  }
}
