/*
 * Static setters that write each dependency straight into the install activity's fields, which are
 * reachable from this package. Each setter stores its argument unchecked, so passing null
 * overwrites any value already set.
 */
package com.selvomex.readyapp.ui.installation;

import com.selvomex.readyapp.analytics.AnalyticsManager;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.db.PersistenceManager;

public final class AmiInstallMeterActivityInjector {
  /**
   * Assigns the AnalyticsManager to analyticsTracker.
   */
  public static void setAnalyticsTracker(AmiInstallMeterActivity instance,
      AnalyticsManager analyticsTracker) {
    instance.analyticsTracker = analyticsTracker;
  }

  public static void setDatabaseHelper(AmiInstallMeterActivity instance,
      PersistenceManager databaseHelper) {
    instance.databaseHelper = databaseHelper;
  }

  public static void setMeterStore(AmiInstallMeterActivity instance,
      MeterRepository meterStore) {
    instance.meterStore = meterStore;
  }
}
