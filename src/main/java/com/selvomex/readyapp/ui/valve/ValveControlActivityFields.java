package com.selvomex.readyapp.ui.valve;

import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.analytics.AnalyticsManager;

/**
 * Sets the analyticsManager and database fields of a {@link ValveControlActivity}.
 */
public final class ValveControlActivityFields {

    /**
     * Writes directly to the activity's analyticsManager field and does nothing else.
     */
    public static void setAnalyticsManager(ValveControlActivity v, AnalyticsManager analyticsManager) {
        v.analyticsManager = analyticsManager;
    }

    /**
     * Writes directly to the activity's database field and does nothing else.
     */
    public static void setDatabase(ValveControlActivity v, PersistenceManager database) {
        v.database = database;
    }
}
