package com.selvomex.readyapp.ui.orderloader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.order.OrderUtils;

import app.util.AppLog;

/**
 * Loads a meter's error message code for an order. Nothing is cached, so every start runs the
 * query again.
 */
public class OrderErrorMessageLoader extends AsyncTaskLoader<Integer> {

    private PersistenceManager database;
    private int orderId;
    private int meterId;

    public OrderErrorMessageLoader(Context context, PersistenceManager db, int orderId, int meterId) {
        super ( context );
        this.database = db;
        this.orderId = orderId;
        this.meterId = meterId;
    }

    /**
     * Handles a request to reset the Loader.
     */
    @Override
    protected void onReset () {
        super.onReset();

        // Ensure the loader is stopped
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
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    public Integer loadInBackground() {

        Integer errorMessageCode = null;
        try
        {
            // Any exception is logged, and the result stays null.
            errorMessageCode = OrderUtils.getErrorMessage(database, orderId, meterId);
        } catch (Exception e) {
            AppLog.logError("OrderErrorMessageLoader", "Could not get any error messages for meter id: " + meterId, e);
        }

        // null means the lookup failed or found nothing; callers must handle it.
        return errorMessageCode;
    }
}
