/*
 * Static helpers that assign LoginManager's package-private collaborator fields from outside the
 * instance; each writes one field with no null check, so passing null clears it.
 */
package com.selvomex.readyapp.security;

import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.meter.UpdateController;
import com.selvomex.readyapp.orderexecution.OrderExecutionManager;

/**
 * Holds no state; every method takes the target instance as its first argument.
 */
public final class LoginManagerSetters {

  public static void setMeterRepository(LoginManager instance, MeterRepository meterRepository) {
    instance.meterRepository = meterRepository;
  }

  public static void setReadingState(LoginManager instance, OrderExecutionManager readingState) {
    instance.readingState = readingState;
  }

  public static void setMeterUpdater(LoginManager instance, UpdateController meterUpdater) {
    instance.meterUpdater = meterUpdater;
  }

  public static void setDatabase(LoginManager instance, PersistenceManager database) {
    instance.database = database;
  }
}
