/*
 * Assigns the sync client, database and meter repository straight into a QRscanActivity's fields,
 * one static method per field, so those fields must stay non-private.
 */
package com.selvomex.readyapp.ui;

import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.sync.SyncFactory;
import com.selvomex.readyapp.cache.MeterRepository;

public final class QRscanActivityInjector {
  public static void injectSyncManager(QRscanActivity instance, SyncFactory syncClient) {
    instance.syncClient = syncClient;
  }

  public static void injectDatabase(QRscanActivity instance, PersistenceManager database) {
    instance.database = database;
  }

  public static void injectMeterRepository(QRscanActivity instance, MeterRepository meterRepository) {
    instance.meterRepository = meterRepository;
  }
}
