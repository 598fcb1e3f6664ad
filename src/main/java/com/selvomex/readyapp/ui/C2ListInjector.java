/*
 * Static setters that assign each dependency straight to a field of a MeterReadingFragment, which
 * requires those fields to be visible within this package; each call overwrites any earlier value.
 */
package com.selvomex.readyapp.ui;

import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.orderexecution.OrderExecutionManager;
import com.selvomex.readyapp.security.LoginManager;
import com.selvomex.readyapp.cache.MeterRepository;

public final class C2ListInjector {
    /**
     * The PersistenceManager is stored in the field named database.
     */
    public static void setDatabaseHelper(final MeterReadingFragment instance, final PersistenceManager database) {
        instance.database = database;
    }

    public static void setMeterRepository(final MeterReadingFragment instance, final MeterRepository meterResolver) {
        instance.meterResolver = meterResolver;
    }

    public static void setOrderManager(final MeterReadingFragment instance, final OrderExecutionManager orderManager) {
        instance.orderManager = orderManager;
    }

    /**
     * The ReaderManager is stored in the field named manager.
     */
    public static void setDeviceReader(final MeterReadingFragment instance, final ReaderManager manager) {
        instance.manager = manager;
    }

    /**
     * The LoginManager is stored in the field named permissionChecker.
     */
    public static void setPermissionChecker(final MeterReadingFragment instance, final LoginManager permissionChecker) {
        instance.permissionChecker = permissionChecker;
    }
}
