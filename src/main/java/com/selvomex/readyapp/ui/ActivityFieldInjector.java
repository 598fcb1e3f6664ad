/*
 * Static setter that stores a LoggerContract in a LoggerGraphFragment's loggerGraphManager field.
 */
package com.selvomex.readyapp.ui;

import com.selvomex.readyapp.logger.LoggerContract;

public final class ActivityFieldInjector {
    public static void injectLoggerGraphManager(LoggerGraphFragment activity, LoggerContract loggerGraphManager) {
        activity.loggerGraphManager = loggerGraphManager;
    }


}
