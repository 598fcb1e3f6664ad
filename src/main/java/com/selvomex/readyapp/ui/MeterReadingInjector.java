/*
 * Static setters that write each dependency directly into a package-visible field of a
 * MeterReadingActivity, replacing any earlier value.
 */
package com.selvomex.readyapp.ui;

import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.orderexecution.OrderExecutionManager;
import com.selvomex.readyapp.util.SoundManager;
import com.selvomex.readyapp.cache.MeterRepository;

public final class MeterReadingInjector {
    public static void setSoundSettings(final MeterReadingActivity instance, final SoundManager soundSettings) {
        instance.soundSettings = soundSettings;
    }

    /**
     * The PersistenceManager is stored in the field named preferences.
     */
    public static void setDatabaseHelper(final MeterReadingActivity instance, final PersistenceManager preferences) {
        instance.preferences = preferences;
    }

    public static void setOrderManager(final MeterReadingActivity instance, final OrderExecutionManager orderManager) {
        instance.orderManager = orderManager;
    }

    /**
     * The MeterRepository is stored in the field named meterCache.
     */
    public static void setMeterRepository(final MeterReadingActivity instance, final MeterRepository meterCache) {
        instance.meterCache = meterCache;
    }
}
