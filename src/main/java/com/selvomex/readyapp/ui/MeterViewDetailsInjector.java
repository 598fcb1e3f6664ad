/*
 * Static setters that assign services to package-visible fields of a
 * MeterViewActivity.MeterFragment instance, one field per method. The methods are independent, so
 * they may run in any order, and each call overwrites its field. injectDatabaseHelper sets
 * databaseHelper, the same field that the sibling injectors set on InfoCodesFragment and
 * CustomerFragment.
 */
package com.selvomex.readyapp.ui;

import com.selvomex.readyapp.analytics.AnalyticsManager;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.orderexecution.OrderExecutionManager;

/**
 * Field setters for MeterFragment. injectAnalytics sets analytics and
 * injectOrderExecutionManager sets orderManager. No null checks.
 */
public final class MeterViewDetailsInjector {
    public static void injectDatabaseHelper(
            MeterViewActivity.MeterFragment instance,
            PersistenceManager databaseHelper) {
        instance.databaseHelper = databaseHelper;
    }

    public static void injectAnalytics(
            MeterViewActivity.MeterFragment instance,
            AnalyticsManager analytics) {
        instance.analytics = analytics;
    }

    public static void injectOrderExecutionManager(
            MeterViewActivity.MeterFragment instance,
            OrderExecutionManager orderManager) {
        instance.orderManager = orderManager;
    }
}
