/*
 * Static setters that fill five dependency fields of LoggerReadingActivity.LoggerReadingFragment:
 * a LoggerManager2, a MeterRepository, an AnalyticsManager, a ReaderManager and a LoggerContract.
 * Each call only assigns its argument, so a null argument leaves that field null.
 */
package com.selvomex.readyapp.ui;

import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.analytics.AnalyticsManager;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.logger.LoggerContract;
import com.selvomex.readyapp.logger2.LoggerManager2;

/**
 * Static setters for the logger reading fragment. Each one writes the field named on the left of
 * its assignment.
 */
public final class LoggerReadingFieldInjector {
    
    public static void injectLoggerManager2(LoggerReadingActivity.LoggerReadingFragment activity, LoggerManager2 loggerManager2) {
        activity.loggerManager2 = loggerManager2;
    }

    /**
     * The method and parameter are named meterDao, but the repository is stored in
     * meterRepository.
     */
    public static void injectMeterDao(LoggerReadingActivity.LoggerReadingFragment activity, MeterRepository meterDao) {
        activity.meterRepository = meterDao;
    }

    public static void injectAnalytics(LoggerReadingActivity.LoggerReadingFragment activity, AnalyticsManager analytics) {
        activity.analytics = analytics;
    }

    /**
     * The ReaderManager is stored under the name mbusReader.
     */
    public static void injectReader(LoggerReadingActivity.LoggerReadingFragment activity, ReaderManager mbusReader) {
        activity.mbusReader = mbusReader;
    }

    /**
     * The LoggerContract becomes the fragment's resultPublisher.
     */
    public static void injectResultPublisher(LoggerReadingActivity.LoggerReadingFragment activity, LoggerContract resultPublisher) {
        activity.resultPublisher = resultPublisher;
    }

}
