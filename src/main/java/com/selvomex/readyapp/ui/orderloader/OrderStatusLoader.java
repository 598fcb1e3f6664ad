package com.selvomex.readyapp.ui.orderloader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.OrderCommandStatus;
import com.selvomex.readyapp.order.OrderUtils;

import app.util.AppLog;

import java.util.List;

/**
 * Loads a meter's command statuses for an order, each with its full command attached. Nothing is
 * cached between starts.
 */
public class OrderStatusLoader extends AsyncTaskLoader<List<OrderCommandStatus>> {

    private static String logTag = "OrderStatusLoader";

    private PersistenceManager database;
    private int orderId;
    private int meterId;

    public OrderStatusLoader(Context context, PersistenceManager db, int orderId, int meterId) {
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
    public List<OrderCommandStatus> loadInBackground() {
        List<OrderCommandStatus> meterStatuses = null;

        try {
            meterStatuses = OrderUtils.findMeterStatuses(database, orderId, meterId);

            // A null list from findMeterStatuses throws here and ends in the catch, giving a null
            // result.
            for(OrderCommandStatus ocs : meterStatuses){
                // Replaces each status's command with the full record fetched by its id.
                ocs.orderCommand = OrderUtils.findCommand(database, ocs.orderCommand.getId());
            }

        } catch (Exception e) {
            AppLog.logError(logTag, "Could not get failed meters count", e);
            // One failure discards every status, including those already filled in.
            meterStatuses = null;
        }

        return meterStatuses;
    }
}
