package com.selvomex.readyapp.ui.installation;

import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.cache.MeterRepository;

/**
 * Static setters that assign the activity's exchangeController and meterStore fields.
 */
public final class AmiRemoveMeterActivityInjector {
  public static void setMeterStore(AmiRemoveMeterActivity instance,
      KmpConnection exchangeController) {
    instance.exchangeController = exchangeController;
  }

  public static void setConfigurationRepository(AmiRemoveMeterActivity instance,
      MeterRepository meterStore) {
    instance.meterStore = meterStore;
  }
}
