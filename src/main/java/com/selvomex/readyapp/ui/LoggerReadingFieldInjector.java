package com.selvomex.readyapp.ui;

import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.analytics.AnalyticsManager;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.logger.LoggerContract;
import com.selvomex.readyapp.logger2.LoggerManager2;

/**
 * Static setters for the logger reading fragment. Parameter names differ from the fields they
 * fill: the field written is the one named on the left of each assignment.
 */
public final class LoggerReadingFieldInjector {
    
    public static void injectLoggerDao(LoggerReadingActivity.LoggerReadingFragment activity, LoggerManager2 readerController) {
        activity.readerController = readerController;
    }

    public static void injectMeterDao(LoggerReadingActivity.LoggerReadingFragment activity, MeterRepository meterDao) {
        activity.meterRepository = meterDao;
    }

    /**
     * The AnalyticsManager goes into the analytics field.
     */
    public static void injectSecurityManager(LoggerReadingActivity.LoggerReadingFragment activity, AnalyticsManager securityManager) {
        activity.analytics = securityManager;
    }

    /**
     * The ReaderManager is stored in mbusReader.
     */
    public static void injectReader(LoggerReadingActivity.LoggerReadingFragment activity, ReaderManager connectionManager) {
        activity.mbusReader = connectionManager;
    }

    public static void injectResultPublisher(LoggerReadingActivity.LoggerReadingFragment activity, LoggerContract resultPublisher) {
        activity.resultPublisher = resultPublisher;
    }

}
