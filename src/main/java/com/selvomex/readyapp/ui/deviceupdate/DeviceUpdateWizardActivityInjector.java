/*
 * Static setters that assign the update controller, persistence manager, reader manager, analytics
 * manager and meter repository to DeviceUpdateWizardActivity's fields of the same role. Each
 * method stores exactly the reference it is given, with no checks or side effects, so the fields
 * stay unset until the matching setter has been called.
 */
package com.selvomex.readyapp.ui.deviceupdate;

import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.analytics.AnalyticsManager;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.meter.UpdateController;

public final class DeviceUpdateWizardActivityInjector {
  /**
   * Stores the shared update controller in the wizard's updateManager field.
   */
  public static void injectWizardManager(DeviceUpdateWizardActivity target, UpdateController updateManager) {
    target.updateManager = updateManager;
  }

  /**
   * The PersistenceManager ends up in a field named settings.
   */
  public static void injectWizardDatabase(DeviceUpdateWizardActivity target, PersistenceManager settings) {
    target.settings = settings;
  }

  /**
   * The reader manager is stored in bcuReader.
   */
  public static void injectWizardReader(DeviceUpdateWizardActivity target, ReaderManager bcuReader) {
    target.bcuReader = bcuReader;
  }

  /**
   * Stores the AnalyticsManager in analyticsManager.
   */
  public static void injectWizardAnalyticsManager(DeviceUpdateWizardActivity target, AnalyticsManager analytics) {
    target.analyticsManager = analytics;
  }

  public static void injectWizardMeterRepository(DeviceUpdateWizardActivity target,
      MeterRepository meterRepository) {
    target.meterRepository = meterRepository;
  }
}
