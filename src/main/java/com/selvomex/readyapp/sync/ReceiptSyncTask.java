/*
 * Fetches a meter-exchange receipt from the first server that can supply it and commits it to the
 * local database. doSync tries each client in syncClients in turn, and syncReceipt retries one
 * server inside a database savepoint. A DataException ends the sync quietly. An HTTP 500 stops all
 * further attempts, and any other error moves on to the next server. The fields meterExchangeView
 * and receiptSyncFactory must be set by injection before doSync runs.
 */
package com.selvomex.readyapp.sync;

import android.content.Context;

import com.j256.ormlite.support.DatabaseConnection;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.db.sync.UnknownIdException;
import com.selvomex.readyapp.error.ApiStatusException;
import com.selvomex.readyapp.error.CommandException;
import com.selvomex.readyapp.error.DataException;
import com.selvomex.readyapp.error.DeviceException;
import com.selvomex.readyapp.error.StatusCodeException;
import com.selvomex.readyapp.mapper.ServerApi;
import com.selvomex.readyapp.meterexchange.MeterExchangeView;
import com.selvomex.readyapp.util.AndroidUtils;
import com.selvomex.readyapp.util.NetworkUtils;

import app.util.AppLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.text.ParseException;

public class ReceiptSyncTask extends BaseSyncManager {

    /**
     * Package-private so SyncTaskInjector can set it; doSync reads the exchange id from it.
     */
    MeterExchangeView meterExchangeView;
    /**
     * Builds the paged operation that downloads the receipt for one server and exchange id.
     */
    OperationFactory receiptSyncFactory;

    /**
     * meterExchangeView and receiptSyncFactory are set by inject and stay null until it returns.
     */
    public ReceiptSyncTask(Context context, String deviceName) {
        // The Android id from the content resolver is passed to the base class together with the
        // device name. The context must be the App instance, because it is cast to App for
        // injection.
        super(deviceName, AndroidUtils.getAndroidId(context.getContentResolver()));

        ((App) context).getAppDatabase().inject(this);
    }



    @Override
    public void doSync() {
        try {
            // A single read-write connection is used for every server and retry, so each savepoint
            // and rollback in syncReceipt applies to it.
            DatabaseConnection connection = persistenceManager.getHelper().getConnectionSource().getReadWriteConnection(null);
            int exchangeId = meterExchangeView.getExchangeId();

            // The tracker is advanced once per server after the version check, and syncReceipt
            // sets it to 100 on success.
            SyncSession.ProgressTracker progress = new SyncSession.ProgressTracker(2);
            currentRequest.setProgress(progress);
            // With no connectivity the CommandException is caught by the outer Throwable handler
            // and rethrown unchanged through sneakyThrow.
            if(!NetworkUtils.isNetworkConnected(App.getInstance()))
                throw new CommandException("No network connectivity available");

            Exception latestException = null;

            // Label used by the 500 handlers to leave the server loop at once, skipping any
            // remaining servers.
            METER_EXCHANGE_SYNC_SERVER:
            for (ServerApi serverApi : syncClients) {
                boolean success = false;
                // The client's parallelism value is used as the attempt count for syncReceipt; if
                // it is 0 or less, no attempt runs and success stays false.
                int retryCount = getClientParallelism(serverApi);
                try{
                    try {
                        serverApi.sync(currentRequest);
                        checkServerVersion(serverApi, currentRequest);

                        currentRequest.getProgress().advance();
                        currentRequest.setProgress(currentRequest.getProgress());

                        success = syncReceipt(serverApi, connection , retryCount, exchangeId);
                        // A success clears an error kept from an earlier server, so doSync then
                        // returns normally.
                        if (success)
                            latestException = null;

                    }catch (Exception e){
                        // A DataException clears listeners and returns without rethrowing, so the
                        // caller sees a normal return.
                        if (e instanceof DataException) {
                            AppLog.logInfo("MeterExSyncManImpl", "Transfer cancelled, rolled back transaction" );

                            if(currentRequest != null){
                                currentRequest.clearListeners();
                            }

                            return;
                        }
                        if (e instanceof ApiStatusException) {
                            AppLog.logError("MeterExSyncManImpl", "Error under transfer, rolled back transaction", e);
                            //Don't retry, if a 500 is encountered
                            if(((ApiStatusException)e).getStatusCode() == HttpURLConnection.HTTP_INTERNAL_ERROR){
                                AppLog.logDebug("MeterExSyncManImpl", "Internal server error (500), we do not retry.");
                                latestException = e;
                                break METER_EXCHANGE_SYNC_SERVER;
                            }
                        } else if(e instanceof StatusCodeException){
                            AppLog.logError("MeterExSyncManImpl", "Error under transfer, rolled back transaction", e);

                            if(((StatusCodeException)e).getStatusCode() == HttpURLConnection.HTTP_INTERNAL_ERROR){
                                AppLog.logDebug("MeterExSyncManImpl", "Internal server error (500), we do not retry.");
                                latestException = e;
                                break METER_EXCHANGE_SYNC_SERVER;
                            }
                        }else {
                            AppLog.logError("MeterExSyncManImpl", "Error under transfer, rolled back transaction", e);
                        }
                        // Non-500 errors are recorded and the loop goes on to the next server;
                        // only the last recorded error is thrown after the loop.
                        latestException = e;
                    }
                }finally {
                    // Runs on every path, including the early return and the labelled break, so
                    // each client's cache is cleared after its attempt.
                    if(serverApi != null){
                        serverApi.clearCache();
                    }
                }
                if (success)
                    break; // No need to try the next server

            }

            // If no server succeeded but none threw either, for example because every retryCount
            // was 0, latestException stays null and doSync returns normally.
            if (latestException != null) {
                throw latestException;	// Last attempt failed
            }

        }
        catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Sync receipt, retrying up to retryCount times.
     *
     * @return true when the receipt was fetched and committed
     */
    private boolean syncReceipt(ServerApi serverApi, DatabaseConnection connection, int retryCount, int exchangeId) throws UnknownIdException, StatusCodeException, DeviceException, ApiStatusException, DataException, IOException, SQLException, ParseException {
        // Stays false if retryCount is 0 or less, because the loop body never runs.
        boolean result = false;
        AppLog.logInfo("MeterExSyncManImpl", "Sync of receipt started");
        for(int retries = 0; retries < retryCount; retries++){
            Savepoint rollbackPoint = null;
            try{

                // A new savepoint is set for each attempt. If setting it throws, the inner
                // rollback does not run and the error goes straight to the retry handlers.
                rollbackPoint = connection.setSavePoint("SYNC_RECEIPT_FROM_SERVER");
                try{
                    AppLog.logInfo("MeterExSyncManImpl", "Started Get Receipt");

                    // The whole paged download runs inside the savepoint, so a failure partway
                    // leaves no partial rows once the rollback has run.
                    receiptSyncFactory.createPagedOperation(currentRequest, persistenceManager, serverApi, exchangeId).execute();
                    AppLog.logInfo("MeterExSyncManImpl", "Finished getting Receipt");
                    AppLog.logInfo("MeterExSyncManImpl", "Started commit to DB");
                    connection.commit(rollbackPoint);

                    AppLog.logInfo("MeterExSyncManImpl", "Finished commit to DB");

                    SyncSession.ProgressTracker progress = this.currentRequest.getProgress();
                    progress.setCurrentValue(100);
                    currentRequest.setProgress(progress);

                    result = true;
                    break;
                }catch (Exception e){
                    // Undoes this attempt's writes before the exception reaches the retry handlers
                    // below.
                    connection.rollback(rollbackPoint);
                    throw e;
                }
            }catch (ApiStatusException e){
                // A 500 ends the retries at once. Other status codes of these two types are
                // retried, and the last attempt rethrows.
                if(e.getStatusCode() == HttpURLConnection.HTTP_INTERNAL_ERROR || retries == retryCount - 1){
                    throw e;
                }
            }catch (StatusCodeException e){
                // Same rule as for ApiStatusException. For example, with retryCount 3 a 404 on
                // attempts 0 and 1 retries, and a 404 on attempt 2 is rethrown.
                if(e.getStatusCode() == HttpURLConnection.HTTP_INTERNAL_ERROR || retries == retryCount - 1){
                    throw e;
                }
            }catch (Exception e){
                // Any other failure is retried until the last attempt, index retryCount minus 1,
                // where it is rethrown.
                if(retries == retryCount - 1){
                    AppLog.logVerbose("MeterExSyncManImpl", "Error when syncing Receipt, no more retries");
                    throw e;
                }else{
                    AppLog.logVerbose("MeterExSyncManImpl", "Error when syncing Receipt, will retry");
                }
            }
        }
        AppLog.logInfo("MeterExSyncManImpl", "Sync of receipt finished");
        return result;
    }

    // Rethrows checked exceptions that doSync() does not declare.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so the compiler accepts the throw,
        // while the erased cast lets the original checked exception propagate unchanged. The
        // method never returns normally.
        throw (T) thrown;
    }

}
