/*
 * Sets loggerGraphManager on a LoggerActivity by direct assignment; a repeated call replaces the
 * earlier value.
 */
package com.selvomex.readyapp.ui;

import com.selvomex.readyapp.logger.LoggerContract;

public final class LoggerActivityInjector {
    public static void injectLoggerGraphManager(
            LoggerActivity instance,
            LoggerContract loggerGraphManager) {
        instance.loggerGraphManager = loggerGraphManager;
    }
}
