/*
 * Sets the loggerGraphManager field of an InfocodePeriodListFragment by plain assignment; a
 * repeated call replaces the earlier value.
 */
package com.selvomex.readyapp.ui;

import com.selvomex.readyapp.logger.LoggerContract;

public final class InfocodePeriodListFragmentInjector {
    public static void injectLoggerGraphManager(
            InfocodePeriodListFragment instance,
            LoggerContract loggerGraphManager) {
        instance.loggerGraphManager = loggerGraphManager;
    }
}
