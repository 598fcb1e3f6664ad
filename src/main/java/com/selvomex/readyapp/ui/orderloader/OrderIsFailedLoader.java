package com.selvomex.readyapp.ui.orderloader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.order.OrderUtils;

import app.util.AppLog;

/**
 * Loads the number of failed attempts for one meter in an order, reloading on every start.
 */
public class OrderIsFailedLoader extends AsyncTaskLoader<Long> {

    private static String logTag = "OrderIsFailedLoader";

    private PersistenceManager database;
    private int orderId;
    private int meterId;

    public OrderIsFailedLoader(Context context, PersistenceManager db, int orderId, int meterId) {
        super ( context );
        this.database = db;
        this.orderId = orderId;
        this.meterId = meterId;
    }

    /**
     * Handles a request to reset the Loader.
     */
    @Override protected void onReset() {
        super.onReset();

        //  Ensure the loader is stopped
        onStopLoading();
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override protected void onStartLoading() {
        forceLoad();
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override protected void onStopLoading() {
        // Attempt to cancel  the current load task if possible.
        cancelLoad();
    }

    @Override
    public Long loadInBackground() {
        // Starts at 0, so a failed lookup is reported as zero failed attempts.
        Long failedAttempts = 0L;

        try {
            failedAttempts = OrderUtils.getFailedAttempts(database, orderId, meterId);
        } catch (Exception e) {
            AppLog.logError(logTag, "Could not get failed meters count", e);
        }

        // Logged whether or not the lookup succeeded.
        AppLog.logInfo(logTag, "Failed orders count: " + failedAttempts + " for orderId: " + orderId + " and meterId: " + meterId);
        return failedAttempts;
    }
}
