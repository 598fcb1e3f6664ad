/*
 * Contract for analytics back ends: initialize with a Context, then log named events, optionally
 * with string attributes.
 */
package com.selvomex.readyapp.analytics;

import android.content.Context;

import java.util.HashMap;

public interface AnalyticsManager {

    void initialize(Context context);

    void logEvent(String eventName);

    void logEvent(String eventName, HashMap<String, String> attributes);
}
