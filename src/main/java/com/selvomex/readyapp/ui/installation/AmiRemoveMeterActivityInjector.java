/*
 * Injection helpers for the remove-meter activity. Each setter stores its argument unchecked,
 * overwriting any earlier value, and reaches the fields only because it shares their package.
 */
package com.selvomex.readyapp.ui.installation;

import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.cache.MeterRepository;

/**
 * Static setters that assign the activity's kmpConnection and meterStore fields.
 */
public final class AmiRemoveMeterActivityInjector {
  public static void setKmpConnection(AmiRemoveMeterActivity instance,
      KmpConnection kmpConnection) {
    instance.kmpConnection = kmpConnection;
  }

  public static void setMeterStore(AmiRemoveMeterActivity instance,
      MeterRepository meterStore) {
    instance.meterStore = meterStore;
  }
}
