/*
 * Static setters for ManualMeterReadingFragment's dependencies. Five methods each assign one
 * argument straight to one field with no checks, so passing null clears that field.
 */
package com.selvomex.readyapp.ui;

import com.selvomex.readyapp.analytics.AnalyticsManager;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.db.MeterDataStore;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.orderexecution.OrderExecutionManager;

/**
 * Static setters for the manual reading fragment. The PersistenceManager goes into database, the
 * AnalyticsManager into analytics, and the MeterDataStore into meterDataStore.
 */
public final class ManualMeterReadingFieldInjector {

    /**
     * Despite the meterDao name, the argument is stored in meterRepository.
     */
    public static void injectMeterDao(ManualMeterReadingFragment activity, MeterRepository meterDao) {
        activity.meterRepository = meterDao;
    }

    public static void injectDatabase(ManualMeterReadingFragment activity, PersistenceManager database) {
        activity.database = database;
    }

    public static void injectAnalytics(ManualMeterReadingFragment activity, AnalyticsManager analytics) {
        activity.analytics = analytics;
    }

    public static void injectMeterDataStore(ManualMeterReadingFragment activity, MeterDataStore meterDataStore) {
        activity.meterDataStore = meterDataStore;
    }

    /**
     * The OrderExecutionManager is kept in orderManager.
     */
    public static void injectOrderManager(ManualMeterReadingFragment activity, OrderExecutionManager orderManager) {
        activity.orderManager = orderManager;
    }

}
