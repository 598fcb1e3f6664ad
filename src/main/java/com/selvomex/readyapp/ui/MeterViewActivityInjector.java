package com.selvomex.readyapp.ui;

import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.orderexecution.OrderExecutionManager;

/**
 * Field setters for MeterViewActivity. injectMeterSession sets meterCache and
 * injectOrderExecutionManager sets meterStatusRepository.
 */
public final class MeterViewActivityInjector {
    public static void injectMeterSession(
            MeterViewActivity instance,
            MeterRepository meterCache) {
        instance.meterCache = meterCache;
    }

    public static void injectMeterEntity(
            MeterViewActivity instance,
            PersistenceManager databaseHelper) {
        instance.databaseHelper = databaseHelper;
    }

    public static void injectOrderExecutionManager(
            MeterViewActivity instance,
            OrderExecutionManager meterStatusRepository) {
        instance.meterStatusRepository = meterStatusRepository;
    }
}
