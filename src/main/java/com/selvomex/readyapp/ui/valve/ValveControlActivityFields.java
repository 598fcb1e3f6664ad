package com.selvomex.readyapp.ui.valve;

import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.analytics.AnalyticsManager;

/**
 * Sets the analytics3 and database fields of a {@link ValveControlActivity}.
 */
public final class ValveControlActivityFields {

    /**
     * Writes directly to the activity's analytics3 field and does nothing else.
     */
    public static void setValveStatus(ValveControlActivity v, AnalyticsManager valveStatus) {
        v.analytics3 = valveStatus;
    }

    /**
     * Writes directly to the activity's database field and does nothing else.
     */
    public static void setDeviceRecord(ValveControlActivity v, PersistenceManager record) {
        v.database = record;
    }
}
