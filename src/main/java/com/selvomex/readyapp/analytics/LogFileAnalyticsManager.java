/*
 * Implements analytics by writing each event name to the app log, followed by one info line per
 * attribute; initialize needs no setup and does nothing.
 */
package com.selvomex.readyapp.analytics;

import android.content.Context;

import app.util.AppLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs analytics events to the log file.
 */
public class LogFileAnalyticsManager implements AnalyticsManager {
    private static final String TAG = "LogFileAnalyticsManager";

    @Override
    public void initialize(Context context) {
    }

    @Override
    public void logEvent(final String eventName) {
        // Delegates with an empty map, so only the event line is written.
        logEvent(eventName, new HashMap<String, String>());
    }

    @Override
    public void logEvent(final String eventName, final HashMap<String, String> attributes) {
        // Any exception while logging, such as a null attribute map, is logged as an error instead
        // of reaching the caller.
        try {

            AppLog.logInfo(TAG, "LogEvent: " + eventName);

            for (Map.Entry<String, String> entry : attributes.entrySet())
                AppLog.logInfo(TAG, "  Attribute: " + entry.getKey() + " = " + entry.getValue());

        } catch (Exception ex) {
            AppLog.logError(TAG, "Error logging event", ex);
        }
    }


}
