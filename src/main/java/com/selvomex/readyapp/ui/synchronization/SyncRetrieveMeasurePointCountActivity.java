/*
 * Screen that asks the sync layer how many measure points exist and sends the user on based on the
 * answer. On resume it either starts a new count after the network check or reattaches to a count
 * that is already running. The CountListener stores the error, availability and count, and the
 * result is handled no earlier than one second after the stopwatch started. An error shows a
 * dialog and an unfinished order offers to stop it. Otherwise the count compared with
 * AppConfig.maxMeasurePointCount chooses between group/order selection and a full transfer.
 */
package com.selvomex.readyapp.ui.synchronization;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;

import androidx.fragment.app.FragmentTransaction;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.AppConfig;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.orderexecution.OrderExecutionManager;
import com.selvomex.readyapp.sync.RetrieveMeasurePointCountManager;
import com.selvomex.readyapp.ui.WifiCheckActivity;
import com.selvomex.readyapp.util.ErrorMessages;
import com.selvomex.readyapp.util.NetworkUtils;

import app.util.AppLog;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class SyncRetrieveMeasurePointCountActivity extends WifiCheckActivity {

    /**
     * Set from result.available. When true, the order-not-finished dialog is shown instead of
     * moving on.
     */
    private boolean orderNotFinished = false;
    /**
     * Filled from the result and compared with AppConfig.maxMeasurePointCount, both in
     * onSyncFinished and in the dialog's continue button.
     */
    private Long measurePointCount = null;
    private Exception lastException;
    /**
     * Created per result and kept so onPause can drop a delayed finish that has not run yet.
     */
    private Handler handler = null;
    /**
     * Started whenever the listener is attached, in startSync or on reattach, and used by
     * finishAfterMinimumDelay to work out the remaining wait.
     */
    private com.google.common.base.Stopwatch stopwatch = null;
    /**
     * Checked both in the delayed runnable and in onSyncFinished, so nothing navigates or opens a
     * dialog while the activity is paused.
     */
    private boolean paused = false;
    @Inject
    OrderExecutionManager orderExecutionManager;
    @Inject
    RetrieveMeasurePointCountManager syncManager;

    /**
     * Copies the three result fields before scheduling the finish, so onSyncFinished reads them
     * later from fields. It relies on the stopwatch that was created just before the listener was
     * added.
     */
    RetrieveMeasurePointCountManager.CountListener syncListener = new RetrieveMeasurePointCountManager.CountListener() {
        @Override
        public void onResult(RetrieveMeasurePointCountManager.MeasurePointCountResult result) {

            lastException = result.error;
            orderNotFinished = result.available;
            measurePointCount = result.count;

            finishAfterMinimumDelay();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ((App) getApplicationContext()).getAppDatabase().inject(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sync_measurepoints_count);

        Button closeButton = (Button) findViewById(R.id.close_button);

        // Resetting before finishing leaves the manager idle, so the next visit starts a fresh
        // count instead of reattaching.
        closeButton.setOnClickListener(v -> {
            syncManager.reset();
            finish();
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing is false when the activity is recreated, for example on rotation, so a
        // running count survives and onResume reattaches because the manager is not idle.
        if (isFinishing()) {
            syncManager.reset();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;

        // Detaching the listener and clearing the handler means no result is handled while paused.
        // onResume attaches the listener again.
        syncManager.removeListener(syncListener);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Starts the network check when no count is running, otherwise listens for the running count.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // An idle manager means no count is running, so a new one starts after the network check.
        // Otherwise the screen just listens for the running count.
        if (syncManager.isIdle()) {
            checkWifiAndProceed();
        } else {
            paused = false;
            // The stopwatch restarts on reattach, so the one-second minimum is measured from this
            // resume, not from the original start.
            stopwatch = com.google.common.base.Stopwatch.createStarted();
            syncManager.addListener(syncListener);
        }
    }

    @Override
    protected void onWifiUnavailable() {
        // Without Wi-Fi but with another connection the count still starts. With no connection at
        // all an error dialog opens, and its OK button closes the screen.
        if (!NetworkUtils.isNetworkConnected(this)) {
            showErrorDialog(getString(R.string.no_network_message));
        } else {
            // continue on any other available network connection
            startSync();
        }
    }

    @Override
    protected void onWifiAvailable() {
        startSync();
    }


    private void startSync() {
        paused = false;
        // The stopwatch starts before start, so the elapsed time covers the whole request.
        stopwatch = com.google.common.base.Stopwatch.createStarted();
        syncManager.addListener(syncListener);
        // The listener is registered before start, so a result reported as soon as the count
        // begins is not missed.
        syncManager.start();
    }

    // Keep the counting screen visible for at least a second before handling the result
    private void finishAfterMinimumDelay() {
        com.google.common.base.Stopwatch watch = this.stopwatch;
        watch.stop();
        long elapsedDuration = watch.elapsed(TimeUnit.MILLISECONDS);
        long waitBeforeCallingFinished = 0;
        // Examples: 300 ms elapsed waits 700 ms, and 1500 ms elapsed waits 0. An elapsed time of
        // exactly 0 also waits 0, because the range check needs a positive value.
        if (elapsedDuration > 0 && elapsedDuration < 1000) {
            waitBeforeCallingFinished = 1000 - elapsedDuration;
        }
        AppLog.logInfo("SyncRetrieveMeasurePointCountActivity", "waitBeforeCallingFinished: " + waitBeforeCallingFinished);
        // Each result gets a fresh handler that replaces the field, and onPause clears the latest
        // one.
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            if (!paused) {
                onSyncFinished();
            }
        }, waitBeforeCallingFinished);
    }

    private void onSyncFinished() {
        if(paused){
            return;
        }
        // Checks run in a fixed order: error, then unfinished order, then count. With a limit of
        // 1000, a count of 1500 opens the group/order selection and 800 starts a transfer of all
        // measure points.
        if (lastException != null) {
            showErrorDialog(ErrorMessages.fromException(lastException, this).message);
        } else if (orderNotFinished) {
            showOrderNotFinishedDialog();
        } else if (this.measurePointCount > AppConfig.maxMeasurePointCount) {
            // The screen finishes before the next activity starts, so back does not return to this
            // counting screen.
            finish();
            startActivity(new Intent(getApplicationContext(), SyncSelectGroupsOrdersActivity.class));
        } else {
            finish();
            Intent i = new Intent(getApplicationContext(), TransferDataActivity.class);
            i.putExtra("EXTRA_SYNC_ALL_MEASURE_POINTS", true);
            startActivity(i);
        }
    }

    private void stopOrderInBackground() {
            // Runs orderExecutionManager.stopOrder on a new thread. The caller does not wait for it.
            new Thread(() -> orderExecutionManager.stopOrder()).start();
    }

    private void showErrorDialog(String message) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        StatusMessageFragment dialog = StatusMessageFragment.newInstance();
        dialog.setTitle(getString(R.string.sending_receiving_data_failed));
        // A null message falls back to the unknown-error title text.
        dialog.setMessage(message == null ? getString(R.string.error_unknown_title) : message);
        // OK finishes the host activity, which ends the whole count screen.
        dialog.addButton(getString(R.string.ok), R.drawable.ic_btn_cancel, () -> dialog.requireActivity().finish());
        dialog.show(transaction, "StatusMessageFragment");
    }

    private void showOrderNotFinishedDialog() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        StatusMessageFragment dialog = StatusMessageFragment.newInstance();
        dialog.setTitle(getString(R.string.synchronization_could_not_be_started));
        dialog.setMessage(getString(R.string.meter_reading_order_not_finished));
        // Stops the order without waiting for it, closes this screen, then applies the same limit
        // as onSyncFinished: a count up to the limit transfers everything, and a larger one opens
        // the selection.
        dialog.addButton(getString(R.string.finish_and_continue), R.drawable.ic_btn_checkmark, () -> {
            stopOrderInBackground();
            dialog.requireActivity().finish();
            if (measurePointCount <= AppConfig.maxMeasurePointCount) {
                Intent i = new Intent(getApplicationContext(), TransferDataActivity.class);
                i.putExtra("EXTRA_SYNC_ALL_MEASURE_POINTS", true);
                dialog.requireActivity().startActivity(i);
            } else {
                dialog.requireActivity().startActivity(new Intent(getApplicationContext(), SyncSelectGroupsOrdersActivity.class));
            }

        });
        // Cancel closes the screen and leaves the running order untouched.
        dialog.addButton(getString(R.string.cancel), R.drawable.ic_btn_cancel, () -> {
            dialog.requireActivity().finish();
        });
        dialog.show(transaction, "StatusMessageFragment");
    }

}
