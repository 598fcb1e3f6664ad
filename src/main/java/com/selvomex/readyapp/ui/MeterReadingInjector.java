package com.selvomex.readyapp.ui;

import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.orderexecution.OrderExecutionManager;
import com.selvomex.readyapp.util.SoundManager;
import com.selvomex.readyapp.cache.MeterRepository;

/**
 * Static setters that each assign one dependency to a MeterReadingActivity field. None checks for
 * null, so a null argument is stored as is.
 */
public final class MeterReadingInjector {
    public static void setMeterReadings(final MeterReadingActivity instance, final SoundManager soundSettings) {
        instance.soundSettings = soundSettings;
    }

    public static void setDatabaseHelper(final MeterReadingActivity instance, final PersistenceManager preferences) {
        instance.preferences = preferences;
    }

    public static void setReadingController(final MeterReadingActivity instance, final OrderExecutionManager readingController) {
        instance.readingController = readingController;
    }

    public static void setMeterRepository(final MeterReadingActivity instance, final MeterRepository meterCache) {
        instance.meterCache = meterCache;
    }
}
