/*
 * Uploads one meter exchange to the server and falls back across several server clients. doSync
 * reads the exchange id from the view and sets up a progress tracker. When the network is up, it
 * calls sync and checkServerVersion on each client in syncClients, in order, and then calls
 * syncMeterExchanges. syncMeterExchanges runs four factory-built operations inside one savepoint
 * and commits them or rolls them back. The kind of error decides whether the next client is tried.
 * The last error left over is rethrown through sneakyThrow without being declared.
 */
package com.selvomex.readyapp.sync;

import android.content.Context;

import com.j256.ormlite.support.DatabaseConnection;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.db.MeterExchangeDao;
import com.selvomex.readyapp.db.model.MeterExchange;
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
import java.util.List;
import java.util.Locale;

/**
 * The purpose of this class is to give a fixed interface to submit MeterExchanges to the
 * server.
 */

public class MeterExchangeSyncManagerImpl extends BaseSyncManager {

    private static final String TAG = "MeterExSyncManImpl";

    /**
     * These fields are package-private so that MeterExchangeSyncInjector, in the same package, can
     * assign them. doSync dereferences the view and the DAO directly.
     */
    OperationFactory syncOperationFactory;
    MeterExchangeView meterExchangeView;
    MeterExchangeDao meterExchangeDao;

    /**
     * The context is cast to App, so the object passed must be the App instance or the cast throws
     * ClassCastException. The device's Android id goes to the base class together with the name.
     */
    public MeterExchangeSyncManagerImpl(Context context, String name) {
        super(name, AndroidUtils.getAndroidId(context.getContentResolver()));
        App app = (App) context;
        app.getAppDatabase().inject(this);
    }

    @Override
    public void doSync() {
        try {
            // get access to connection
            DatabaseConnection conn = persistenceManager.getHelper().getConnectionSource().getReadWriteConnection(null);
            // The meter exchange id is passed to the DAO and the
            // operations.
            int exchangeId = meterExchangeView.getExchangeId();
            // This count is logged as the number of images and also sizes the progress tracker.
            int imagesCount = meterExchangeDao.countExchanges(persistenceManager, exchangeId);
            AppLog.logInfo(TAG, String.format(Locale.getDefault(), "Found %d images to sync.", imagesCount));

            int maxProgress = imagesCount + 1;
            // Worked example: a count of 3 gives a maxProgress of 4, and the tracker is built with
            // 6 steps.
            SyncSession.ProgressTracker progressBuilder = new SyncSession.ProgressTracker(maxProgress + 1 + 1);
            currentRequest.setProgress(progressBuilder);

            // maxProgress is the count plus one, so a count of zero still passes this check and
            // the sync runs.
            if (maxProgress > 0) {
                // With no connectivity, no client is tried and a CommandException is thrown
                // instead.
                if (NetworkUtils.isNetworkConnected(App.getInstance())) {
                    Exception lastException = null;
                    // The loop ends early on a completed exchange, a cancellation, a
                    // DeviceException or a 500 status. Otherwise every client is tried.
                    for (ServerApi syncClient : syncClients) {
                        // This value is the attempt count for syncMeterExchanges. If it is zero or
                        // less, no attempt is made and the call returns normally.
                        int clientParallelism = getClientParallelism(syncClient);
                        try {
                            syncClient.sync(currentRequest);

                            // An exception from the sync call or from the version check is handled
                            // by the same catch blocks as an exception from the upload.
                            checkServerVersion(syncClient, currentRequest);

                            syncMeterExchanges(syncClient, conn, clientParallelism, exchangeId);
                            // The exchange is reloaded after the upload. State 4 returns at once,
                            // which skips the remaining clients and the lastException check.
                            MeterExchange lastExchange = meterExchangeDao.getLatestExchange(this.persistenceManager, exchangeId);
                            if (lastExchange.state == 4) { // completed
                                AppLog.logInfo(TAG, "MeterExchange is in STATE_COMPLETED");
                                return;
                            }
                            // a successful client clears earlier errors, the next client is synced as well
                            lastException = null;
                        } catch (DataException ex) {
                            // the transfer was cancelled, which is not reported as an error
                            AppLog.logInfo(TAG, "Transfer cancelled, rolled back transaction");
                            // On cancellation the listeners are cleared and the loop ends with no
                            // error, so doSync returns normally.
                            lastException = null;
                            if (currentRequest != null) {
                                currentRequest.clearListeners(); // clear all listeners
                            }
                            break;
                        } catch (DeviceException ex) {
                            // The DeviceException is kept and rethrown after the loop, and no
                            // other client gets a chance.
                            lastException = ex;
                            AppLog.logInfo(TAG, String.format(Locale.getDefault(), "Meter exchange contains an err(%S)", ex.getMessage()));

                            // a meter exchange error is never retried with another client
                            break;
                        } catch (Exception ex) {
                            // Any other exception is kept and the next client is tried, unless the
                            // status is 500. A later client that succeeds resets this back to
                            // null.
                            lastException = ex;
                            if (ex instanceof ApiStatusException) {
                                AppLog.logError(TAG, "Error under transfer, rolled back transaction", ex);

                                // other errors move on to the next client, 500 errors do not
                                if (((ApiStatusException) ex).getStatusCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                                    AppLog.logDebug(TAG, "Internal server error (500), we do not retry.");
                                    break;
                                }
                            } else if (ex instanceof StatusCodeException) {
                                AppLog.logError(TAG, "Error under transfer, rolled back transaction", ex);
                                if (((StatusCodeException) ex).getStatusCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                                    AppLog.logDebug(TAG, "Internal server error (500), we do not retry.");
                                    break;
                                }
                            } else {
                                AppLog.logError(TAG, "Error under transfer, rolled back transaction", ex);
                            }
                        } finally {
                            // This finally block also runs on the completed-state return and on
                            // each break, so every client's cache is cleared.
                            if (syncClient != null) {
                                syncClient.clearCache(); // make memory cleanup
                            }
                        }
                    }

                    // Only the last client's error is thrown. Earlier errors were either
                    // overwritten or reset.
                    if (lastException != null) {
                        throw lastException;
                    }
                } else {
                    throw new CommandException("No network connectivity available");
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow throws by itself, so this throw only satisfies the compiler. The
            // original Throwable propagates unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Syncs the order executions, the meter exchange, the meter updates and the images within one
     * savepoint. A failed attempt is rolled back and retried until the given number of attempts is
     * used up; meter exchange errors and server errors (500) are not retried.
     */
    private void syncMeterExchanges(ServerApi syncClient, DatabaseConnection conn, int clientParallelism, int step_index) throws UnknownIdException, DeviceException, StatusCodeException, ApiStatusException, DataException, IOException, SQLException, ParseException {
        AppLog.logInfo(TAG, "Sync of meter exchanges started");
        // Each pass is one attempt, and a success breaks out of the loop. Worked example: with 3
        // attempts, a non-500 ApiStatusException on passes 0 and 1 is logged and retried, and on
        // pass 2 it is rethrown.
        for (int i = 0; i < clientParallelism; i++) {
            try {
                // Each attempt sets a new savepoint, so a rollback undoes only that attempt's
                // database writes.
                Savepoint sp = conn.setSavePoint("SYNC_METER_EXCHANGES_TO_SERVER");
                try {
                    // step_index carries the exchange id from doSync. An empty list skips only the
                    // order-execution upload.
                    List<Integer> orderExecutionIds = meterExchangeDao.getExchangeIds(persistenceManager, step_index);
                    if (orderExecutionIds.size() > 0) {
                        AppLog.logInfo(TAG, "Started sync of orderExecutions");
                        SyncOperation op2 = syncOperationFactory.createOperationForIds(currentRequest, persistenceManager, syncClient, orderExecutionIds);
                        op2.execute();
                        AppLog.logInfo(TAG, "Finished with sync of orderExecutions");
                    } else {
                        AppLog.logInfo(TAG, "OrderExecutions already synced with server.");
                    }

                    AppLog.logInfo(TAG, "Started sync of MeterExchanges");
                    // The operations run in this fixed order. The first exception skips the rest,
                    // and the commit happens only after all four finish.
                    SyncOperation op1 = syncOperationFactory.createBatchOperation(currentRequest, persistenceManager, syncClient, step_index);
                    op1.execute();
                    AppLog.logInfo(TAG, "Finished with sync of MeterExchanges");

                    AppLog.logInfo(TAG, "Started sync of meter updates");
                    SyncOperation op3 = syncOperationFactory.createOperation(currentRequest, persistenceManager, syncClient);
                    op3.execute();
                    AppLog.logInfo(TAG, "Finished with sync of meter updates");

                    AppLog.logInfo(TAG, "Started sync of images");
                    SyncOperation op4 = syncOperationFactory.createOperationForCount(currentRequest,persistenceManager, syncClient, step_index);
                    op4.execute();
                    AppLog.logInfo(TAG, "Finished with sync of images");

                    AppLog.logInfo(TAG, "Started commit to DB");
                    conn.commit(sp);
                    AppLog.logInfo(TAG, "Finished commit to DB");

                    // Progress is set to 100 only once the commit has succeeded.
                    SyncSession.ProgressTracker progress = this.currentRequest.getProgress();
                    progress.setCurrentValue(100);
                    currentRequest.setProgress(progress);

                    break;
                } catch (Exception ex) {
                    // rollback to savepoint
                    conn.rollback(sp);
                    // The exception is rethrown so that the outer handlers below decide between
                    // retrying and aborting.
                    throw ex;
                }
            } catch (DeviceException ex) {
                // A DeviceException is never retried, whatever the attempt number.
                AppLog.logDebug(TAG, String.format(Locale.getDefault(), "Meter Exchange aborted with: %S", ex.getMessage()));
                throw ex;
            } catch (ApiStatusException ex) {
                // The last-attempt check comes first, so on the final attempt every status, 500
                // included, is rethrown here.
                if (i == (clientParallelism - 1)) {
                    AppLog.logVerbose(TAG, "Error when syncing MeterExchanges, no more retries");
                    throw ex;
                }
                // A 500 on an earlier attempt is rethrown too, which gives up the remaining
                // attempts.
                if (ex.getStatusCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    throw ex; // we don't trigger the retries on a server issue
                }
                AppLog.logVerbose(TAG, "Error when syncing MeterExchanges, will retry");
            } catch (StatusCodeException ex) {
                if (i == (clientParallelism - 1)) {
                    AppLog.logVerbose(TAG, "Error when syncing MeterExchanges, no more retries");
                    throw ex;
                }
                if (ex.getStatusCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    throw ex; // we don't trigger the retries on a server issue
                }
                AppLog.logVerbose(TAG, "Error when syncing MeterExchanges, will retry");
            } catch (Exception ex) {
                // Every other exception is retried until the attempts run out, DataException and
                // SQLException included.
                if (i == (clientParallelism - 1)) {
                    AppLog.logVerbose(TAG, "Error when syncing MeterExchanges, no more retries");
                    throw ex;
                }
                AppLog.logVerbose(TAG, "Error when syncing MeterExchanges, will retry");
            }
        }
        // This line is also reached without any attempt when the attempt count is zero or less.
        AppLog.logInfo(TAG, "Sync of meter exchange finished");
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so it never throws ClassCastException. At the call
        // site T is inferred as RuntimeException.
        throw (T) thrown;
    }
}
