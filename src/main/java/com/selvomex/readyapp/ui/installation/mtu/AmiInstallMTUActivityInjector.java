package com.selvomex.readyapp.ui.installation.mtu;

/**
 * Setter names do not match the fields: setEventListener fills c2Connection, setReaderSettings
 * fills readerSettings, and setMeterRepository fills meterCache.
 */
public final class AmiInstallMTUActivityInjector {
  public static void setMeterRepository(com.selvomex.readyapp.ui.installation.mtu.AmiInstallMTUActivity target, com.selvomex.readyapp.cache.MeterRepository targetMeterCache) {
    target.meterCache = targetMeterCache;
  }
  public static void setEventListener(com.selvomex.readyapp.ui.installation.mtu.AmiInstallMTUActivity target, com.selvomex.readyapp.c2.ConnectionManager targetC2Connection) {
    target.c2Connection = targetC2Connection;
  }
  public static void setDatabase(com.selvomex.readyapp.ui.installation.mtu.AmiInstallMTUActivity target, com.selvomex.readyapp.db.PersistenceManager targetDatabase) {
    target.database = targetDatabase;
  }
  public static void setReaderSettings(com.selvomex.readyapp.ui.installation.mtu.AmiInstallMTUActivity target, com.selvomex.readyapp.orderexecution.OrderExecutionManager targetReaderSettings) {
    target.readerSettings = targetReaderSettings;
  }
}
