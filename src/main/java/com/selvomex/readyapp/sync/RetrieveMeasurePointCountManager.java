/*
 * Fetches the server's measure point count on a background AsyncTask and hands the result to
 * registered listeners on the main thread. start launches MeasurePointCountTask, which checks
 * connectivity, opens an incremental session, reads measurePointsCount from its features and notes
 * whether an order is active. onPostExecute then stores the result in the manager and notifies
 * listeners. A later start replays a stored result, restarts a finished task that left none, and
 * does nothing while a task runs. reset cancels any task and clears both task and result.
 */
package com.selvomex.readyapp.sync;

import app.util.AppLog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.error.CommandException;
import com.selvomex.readyapp.orderexecution.OrderExecutionManager;
import com.selvomex.readyapp.util.AndroidUtils;
import com.selvomex.readyapp.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles retrieval of the number of measure points on the server.
 */
public class RetrieveMeasurePointCountManager {
    /**
     * Last published result. It stays null until a task finishes without being cancelled.
     */
    MeasurePointCountResult result = null;

    SyncFactory clientProvider;
    PersistenceManager persistence;
    OrderExecutionManager stateProvider;

    private List<CountListener> listeners = new ArrayList<>();


    /**
     * Also serves as the SyncTask passed to the session. Most SyncTask methods here are no-ops,
     * and throwIfCancelled never throws, so the session cannot stop on cancellation through this
     * task.
     */
    protected class MeasurePointCountTask extends AsyncTask<Boolean, Void, Boolean>
        implements SyncSession.SyncTask {
        MeasurePointCountResult result = new MeasurePointCountResult();

        String deviceName;
        String deviceId;

        MeasurePointCountTask(String deviceName, String deviceId) {
            this.deviceName = deviceName;
            this.deviceId = deviceId;
        }

        @Override
        protected Boolean doInBackground(Boolean... booleans) {
            try {
                if (!NetworkUtils.isNetworkConnected(App.getInstance().getApplicationContext())) {
                    throw new CommandException("No network connectivity available");
                }

                SyncFactory clientFactory = clientProvider;
                SyncSession session = clientFactory.createIncrementalSession();

                // On any failure the count keeps its default of 0, and the exception is kept in
                // result.error.
                result.count = session.getFeatures(this).measurePointsCount;

            } catch (Exception ex) {
                result.error = ex;

                AppLog.logError("GetMeasurePointsCountTask", "Could not retrieve measure point count", ex);
            }

            // Evaluated even after an error, so a failed count still reports whether an order is
            // active.
            result.available = stateProvider.hasActiveOrder();

            // Returns false when cancelled, which keeps onPostExecute from publishing.
            return !isCancelled();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            AppLog.logInfo("RetrieveMeasurePointCountManager", "onPostExecute: " + aBoolean);

            if (aBoolean) {
                RetrieveMeasurePointCountManager.this.result = this.result;
                notifyListeners(this.result);
            }
        }

        @Override
        public Exception getError() {
            return result.error;
        }

        @Override
        public void setProgress(SyncSession.ProgressTracker progress) {
            // Ignore progress
        }

        @Override
        public String getDeviceName() {
            return deviceName;
        }

        @Override
        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        public boolean isSyncCancelled() {
            return isCancelled();
        }

        @Override
        public String getDeviceId() {
            return deviceId;
        }

        @Override
        public SyncSession.ProgressTracker getProgress() {
            // Each call returns a new tracker, and setProgress discards updates, so progress
            // reported through this task is lost.
            return new SyncSession.ProgressTracker(1);
        }

        @Override
        public void addListener(SyncSession.SyncListener listener) {
        }

        @Override
        public void start() {
        }

        @Override
        public void cancel() {
        }

        @Override
        public void throwIfCancelled() {
        }

        @Override
        protected void onCancelled(Boolean result) {
            AppLog.logInfo("RetrieveMeasurePointCountManager", "onCancelled()");

            // Clears the manager's reference only if it still points at this task, so a newer task
            // started after a reset is not forgotten.
            if (RetrieveMeasurePointCountManager.this.task == this) {
                RetrieveMeasurePointCountManager.this.task = null;
            }
        }

        @Override
        public void clearListeners() {
        }
    }

    public static class MeasurePointCountResult {
        public long count = 0;
        public boolean available = false;
        public Exception error = null;
    }

    protected MeasurePointCountTask task;

    public RetrieveMeasurePointCountManager(Context context) {
        // The context must be the App instance or the cast throws ClassCastException; inject then
        // fills the dependency fields.
        App app = (App) context;
        app.getAppDatabase().inject(this);
    }

    private void startTask() {
        AppLog.logVerbose("RetrieveMeasurePointCountManager", "Creating and starting task.");

        // The device name comes from secure storage (null if unset), and the device id is the
        // Android id.
        task = new MeasurePointCountTask(persistence.getSecureString("device_name", null), AndroidUtils.getAndroidId(App.getInstance().getContentResolver()));
        task.execute();
    }

    public void reset() {
        AppLog.logInfo("RetrieveMeasurePointCountManager", "reset()");

        if (task != null) {
            // cancel(true) may interrupt the background thread. Clearing result as well makes the
            // next start fetch the count again.
            task.cancel(true);
        }

        this.task = null;
        this.result = null;
    }

    public void start() {
        AppLog.logInfo("RetrieveMeasurePointCountManager", "start() task: " + task);

        if (task == null) {
            startTask();
        } else {
            // A task that is still pending or running is left alone, and its listeners are called
            // when it finishes.
            if (task.getStatus() == AsyncTask.Status.FINISHED) {
                if (result != null) {
                    AppLog.logVerbose("RetrieveMeasurePointCountManager", "Task has already finished and result is available. Just calling listeners" );

                    notifyListeners(result);
                } else {
                    AppLog.logWarn("RetrieveMeasurePointCountManager",
                            "Task is finished but no result available. May have been cancelled, restarting task.");

                    startTask();
                }
            }
        }
    }

    /**
     * A finished task still counts as busy until reset or a cancellation clears it.
     */
    public boolean isIdle() {
        return task == null;
    }

    public void addListener(CountListener listener) {
        // Duplicates are ignored, so a listener registered twice is called once per result.
        if (this.listeners != null && !this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    private void notifyListeners(final MeasurePointCountResult result) {
        for (final CountListener listener : listeners) {
            // Each callback is posted rather than called directly, so it runs on the main thread
            // after the current message, and every listener receives the same result object.
            Handler mainThread = new Handler(Looper.getMainLooper());
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    listener.onResult(result);
                }
            });
        }
    }

    public void removeListener(CountListener listener) {
        if (this.listeners != null && this.listeners.contains(listener)) {
            this.listeners.remove(listener);
        }
    } 

    public interface CountListener {
        void onResult(MeasurePointCountResult result);
    }
}
