package com.selvomex.readyapp.ui;

import com.selvomex.readyapp.analytics.AnalyticsManager;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.db.MeterDataStore;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.orderexecution.OrderExecutionManager;

/**
 * Static setters for the manual reading fragment. The PersistenceManager goes into database, the
 * AnalyticsManager into analytics, and the MeterDataStore into consumptionTypeRepository.
 */
public final class ManualMeterReadingFieldInjector {

    public static void injectMeterDao(ManualMeterReadingFragment activity, MeterRepository meterDao) {
        activity.meterRepository = meterDao;
    }

    public static void injectReadingRepository(ManualMeterReadingFragment activity, PersistenceManager readingRepository) {
        activity.database = readingRepository;
    }

    public static void injectSettings(ManualMeterReadingFragment activity, AnalyticsManager settings) {
        activity.analytics = settings;
    }

    public static void injectReadingDao(ManualMeterReadingFragment activity, MeterDataStore readingDao) {
        activity.consumptionTypeRepository = readingDao;
    }

    public static void injectSession(ManualMeterReadingFragment activity, OrderExecutionManager session) {
        activity.session = session;
    }

}
