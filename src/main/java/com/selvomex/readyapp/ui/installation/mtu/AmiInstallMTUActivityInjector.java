/*
 * Static setters that write four dependencies straight into an AmiInstallMTUActivity's fields: a
 * meter repository, a connection manager, a persistence manager and an order execution manager.
 * Each setter is a single assignment with no check, so the fields must be reachable from this
 * package. Any value passed, null included, simply replaces the current one.
 */
package com.selvomex.readyapp.ui.installation.mtu;

/**
 * One setter name does not match its field: setMeterRepository fills meterCache.
 */
public final class AmiInstallMTUActivityInjector {
  public static void setMeterRepository(com.selvomex.readyapp.ui.installation.mtu.AmiInstallMTUActivity target, com.selvomex.readyapp.cache.MeterRepository targetMeterCache) {
    target.meterCache = targetMeterCache;
  }
  public static void setC2Connection(com.selvomex.readyapp.ui.installation.mtu.AmiInstallMTUActivity target, com.selvomex.readyapp.c2.ConnectionManager targetC2Connection) {
    target.c2Connection = targetC2Connection;
  }
  public static void setDatabase(com.selvomex.readyapp.ui.installation.mtu.AmiInstallMTUActivity target, com.selvomex.readyapp.db.PersistenceManager targetDatabase) {
    target.database = targetDatabase;
  }
  public static void setOrderExecutionManager(com.selvomex.readyapp.ui.installation.mtu.AmiInstallMTUActivity target, com.selvomex.readyapp.orderexecution.OrderExecutionManager targetOrderExecutionManager) {
    target.orderExecutionManager = targetOrderExecutionManager;
  }
}
