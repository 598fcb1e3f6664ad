/*
 * Sets the database field of a MeterViewCollector fragment directly, from outside the fragment.
 */
package com.selvomex.readyapp.ui;

import com.selvomex.readyapp.db.PersistenceManager;

public final class ErrorFragmentInjector {
  public static void injectDatabase(MeterViewCollector instance, PersistenceManager database) {
    instance.database = database;
  }
}
