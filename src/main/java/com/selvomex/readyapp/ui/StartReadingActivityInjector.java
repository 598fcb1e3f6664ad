/*
 * Static setters that write a MeterRepository, an OrderExecutionManager and a PersistenceManager
 * into package-visible fields of a StartReadingActivity instance. The three methods touch separate
 * fields and do nothing else, so their order does not matter. injectOrderExecutionManager sets
 * orderManager.
 */
package com.selvomex.readyapp.ui;

import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.orderexecution.OrderExecutionManager;

/**
 * Field setters for StartReadingActivity. Repeated calls overwrite, and there is no null check.
 * injectDatabase sets database.
 */
public final class StartReadingActivityInjector {
    public static void injectMeterRepository(
            StartReadingActivity instance,
            MeterRepository meterRepository) {
        instance.meterRepository = meterRepository;
    }

    public static void injectOrderExecutionManager(
            StartReadingActivity instance,
            OrderExecutionManager orderManager) {
        instance.orderManager = orderManager;
    }

    public static void injectDatabase(
            StartReadingActivity instance,
            PersistenceManager database) {
        instance.database = database;
    }
}
