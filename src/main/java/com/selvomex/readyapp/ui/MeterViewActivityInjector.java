/*
 * Static setters that write services straight into package-visible fields of a MeterViewActivity
 * instance. Each method assigns its argument with no check, so a later call replaces the earlier
 * value and a null is stored as given. injectDatabaseHelper sets databaseHelper.
 */
package com.selvomex.readyapp.ui;

import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.orderexecution.OrderExecutionManager;

/**
 * Field setters for MeterViewActivity. injectMeterCache sets meterCache and
 * injectOrderExecutionManager sets orderManager.
 */
public final class MeterViewActivityInjector {
    public static void injectMeterCache(
            MeterViewActivity instance,
            MeterRepository meterCache) {
        instance.meterCache = meterCache;
    }

    public static void injectDatabaseHelper(
            MeterViewActivity instance,
            PersistenceManager databaseHelper) {
        instance.databaseHelper = databaseHelper;
    }

    public static void injectOrderExecutionManager(
            MeterViewActivity instance,
            OrderExecutionManager orderManager) {
        instance.orderManager = orderManager;
    }
}
