/*
 * Tells whether the last successful sync time, kept in the private preferences file
 * restsyncmanager, lies within a given period before now.
 */
package com.selvomex.readyapp.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.selvomex.readyapp.db.PersistenceManager;

import java.util.concurrent.TimeUnit;

public class RestSyncUtils {
    public static boolean isSyncedWithin(PersistenceManager persistenceManager, long amount, TimeUnit timeUnit) {
        return (isWithinPeriod(getLastSuccessfulSyncDate(persistenceManager), amount, timeUnit));
    }

    public static Long getLastSuccessfulSyncDate(PersistenceManager persistenceManager) {
        SharedPreferences prefs = persistenceManager.getContext().getSharedPreferences("restsyncmanager", Context.MODE_PRIVATE);
        // get the last succesfull sync date
        long lastSyncDate = prefs.getLong("last_successfull_sync_date", 0);
        // any value of 0 will be an indication of that we HAVE NOT synced to the server
        if (lastSyncDate == 0) {
            // A stored 0 or a missing key returns null, which isWithinPeriod treats as not synced.
            return null;
        }
        return lastSyncDate;
    }

    protected static boolean isWithinPeriod(Long timestamp, long amount, TimeUnit timeUnit) {
        long delta = timeUnit.toMillis(amount);

        if (timestamp == null) {
            return (false);
        }

        long now = System.currentTimeMillis();
        // Worked example: a timestamp of 1000 and 5 seconds give a delta of 5000. The result is
        // true while now is below 6000 and false from 6000 on.
        if (((timestamp + delta) > now)) {
            return (true);
        }

        return (false);
    }
}
