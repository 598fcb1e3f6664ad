/*
 * Runs an order from an activity. Each time the activity comes back to the foreground it registers
 * the order and reader listeners and then starts or resumes the OrderManager, and on pause it
 * removes them again. When the reader device is lost and hasSingleSupportedBcu reports false, an
 * active order is paused and a connection-problem dialog opens, with an argument asking it to
 * close the calling activity; when the device retries, the start-or-resume path runs again.
 * Subclasses supply back handling, failed-meter display and cancellation, and a confirmation from
 * the dialog leads to cancelOrder. When the activity is destroyed while finishing, an order in
 * progress is paused; otherwise the manager is reset.
 */
package com.selvomex.readyapp.ui.order;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.util.AppLog;
import com.selvomex.androidutils.reader.ReaderDevice;
import com.selvomex.androidutils.reader.ReaderDeviceCallback;
import com.selvomex.androidutils.reader.ReaderDeviceCallbackAdapter;
import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.callbacks.UiCallback;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.devices.NetworkManager;
import com.selvomex.readyapp.order.OrderManager;
import com.selvomex.readyapp.order.OrderSnapshot;
import com.selvomex.readyapp.order.status.OrderMeter;
import com.selvomex.readyapp.ui.BaseActivity;
import com.selvomex.readyapp.ui.dialog.DialogManager;
import telegram.TelegramSnapshot;

import java.util.List;

/**
 * Base activity for running an order with the {@link OrderExecutionManager}.
 *
 * It registers the order and connection listeners while resumed,
 * starts or resumes the order, shows a dialog when the connection is lost
 * and handles confirmation and back navigation.
 */
public abstract class OrderBaseActivity
        extends BaseActivity
        implements OrderBulkStatusDialogFragment.OrderBulkStatusListener, OrderConfirmationDialogFragment.OrderConfirmationListener {

    /**
     * OrderBaseInjector sets these fields; the lifecycle code below dereferences readerConnection
     * and executionManager without null checks, so injection has to happen before the first
     * lifecycle callback.
     */
    ReaderManager readerConnection;
    PersistenceManager database;
    NetworkManager networkManager;
    MeterRepository meterStore;
    OrderManager executionManager;

    /**
     * The confirmation dialog is shown under this tag and later found by it in order to dismiss
     * it.
     */
    private String confirmationDialogTag = "CONFIRMATION_DIALOG_FRAGMENT_TAG";

    /* Set once the order has been finished or handled on destroy. */
    private boolean orderFinished = false;

    /**
     * registerListeners and unregisterListeners pass this to the manager as it is, so a subclass
     * assigns it before the activity resumes; OrderSingleActivity does this in its constructor.
     */
    protected UiCallback operationCallback;

    ReaderDeviceCallback readerListener = new ReaderDeviceCallbackAdapter() {

        @Override
        public void onDeviceLost(ReaderDevice device) {

            AppLog.logInfo("OrderBaseActivity", "onConnectionLost");
            // Listeners are removed before anything else is decided, so this activity gets no
            // order or connection events until startOrResumeOrder registers them again.
            unregisterListeners();


            // The dialog appears only when no single supported BCU is reported and the order is
            // running, not started or paused; a finished order just loses its listeners.
            if(!readerConnection.hasSingleSupportedBcu()) {

                if (executionManager.isRunning() || executionManager.isNotStarted() || executionManager.isPaused()) {
                    showConnectionProblem();
                }
            }
        }



        @Override
        public void onDeviceRetrying(ReaderDevice device) {
            super.onDeviceRetrying(device);

            AppLog.logInfo("OrderBaseActivity", "onConnectedAndReady");
            // The full start-or-resume path runs again here, including its own connection check,
            // so listeners come back only if the reader is usable.
            startOrResumeOrder();
        }

        @Override
        public void onFrameSent(ReaderDevice monitor, byte[] data, TelegramSnapshot telegram) {
        }
    };



    /**
     * Pauses a running order and shows the connection problem dialog,
     * unless that dialog is already showing.
     */
    private void showConnectionProblem() {

        // Pausing happens before the duplicate-dialog check, so a running order is paused even if
        // the dialog is already on screen.
        if(executionManager.isRunning()) {
            executionManager.pause();
        }

        if(DialogManager.isShowing(DialogManager.DialogType.BCU_C2_CONNECTION_PROBLEM)) {
            return;
        }

        Bundle arguments = new Bundle();
        arguments.putBoolean("close_calling_activity", true); //We close the calling activity

        DialogManager.show(this, DialogManager.DialogType.BCU_C2_CONNECTION_PROBLEM, arguments);
    }

    /**
     * Every run of startOrResumeOrder that passes the connection check calls this, and onPause and
     * onDeviceLost undo it.
     */
    private void registerListeners() {

        //Triggers callback functions
        executionManager.addListener(operationCallback);
        readerConnection.addConnectionListener(readerListener);

    }

    /**
     * Removes the order and connection listeners
     */
    private void unregisterListeners() {
        executionManager.removeListener(operationCallback);
        readerConnection.removeConnectionListener(readerListener);
    }

    @Override
    public void onStatusDismissed() {
        startOrResumeOrder();
    }


    @Override
    public void onFailedMetersRequested() {

        // The failed meters are read from the manager at the moment of the request and handed to
        // the subclass to display.
        List<OrderMeter> failedMeters = executionManager.getFailedMeters();
        showFailedMeters(failedMeters);
    }




    @Override
    public void onConfirmed() {

        // The confirmation dialog is closed first, and then the subclass cancels the order and
        // navigates.
        dismissDialog(confirmationDialogTag);
        cancelOrder();
    }

    //Dismisses the dialog with the given tag, if it is shown
    protected void dismissDialog(String tag) {

        // findFragmentByTag returns null when nothing has that tag, so this does nothing if the
        // dialog was never shown or is already gone.
        DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (dialog != null) {
            dialog.dismiss();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // For this request code only hasSingleSupportedBcu is queried, and
            // super.onActivityResult is not called.
            case 9864:
                readerConnection.hasSingleSupportedBcu();
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }


    @Override
    public void onBackPressed() {
        // The hardware back key and the toolbar home item both go to the same subclass hook.
        handleBack();
    }


    /**
     * Subclasses decide whether back asks for confirmation, how failed meters are shown, and what
     * cancelling does to the result and navigation.
     */
    abstract void handleBack();
    abstract void showFailedMeters(List<OrderMeter> failedMeters);
    abstract void cancelOrder();


    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLog.logInfo("OrderBaseActivity", "onDestroy");

        //OrderExecutionManager can be reset or paused
        if (this.isFinishing() && !orderFinished) {

            // The flag makes sure this runs at most once. It also skips the whole block after
            // onFinishRequested has already reset the manager. isFinishing keeps a configuration
            // change from touching the order.
            orderFinished = true;
            // Any state other than finished or not started, for example running or already paused,
            // is paused so the order can be resumed later.
            if (!executionManager.isFinished() && !executionManager.isNotStarted()) {
                executionManager.pause();

            } else {
                //Reset the execution manager
                //if the order has not started or if it is finished.
                executionManager.reset();
            }
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){

            case android.R.id.home:

                handleBack();
                return true;

            default:

                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // This undoes the registration that startOrResumeOrder makes, so a background activity
        // gets no order or reader callbacks.
        unregisterListeners();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Starting from the post-resume step means every return to the foreground re-registers
        // listeners and resumes a paused order.
        startOrResumeOrder();
    }



    @Override
    public void onResume() {
        super.onResume();
    }


    protected void goBack() {

        FragmentManager fragmentManager = getSupportFragmentManager();
        AppLog.logInfo("OrderBaseActivity", "getBackStackEntryCount: " + fragmentManager.getBackStackEntryCount());
        // A back stack of two or more pops one entry; with 0 or 1 entries the activity finishes,
        // so a count of 1 finishes.
        if (fragmentManager.getBackStackEntryCount() > 1) {
            fragmentManager.popBackStack();
        } else {
            finish();
        }
    }


    @Override
    public void onFinishRequested() {

        // The manager is reset and the flag is set before finish, so onDestroy neither pauses nor
        // resets it a second time.
        executionManager.reset();

        orderFinished = true;
        finish();
    }


    /**
     * Asks the user to confirm cancelling the order.
     */
    protected void showConfirmation() {

        OrderConfirmationDialogFragment confirmationFragment = OrderConfirmationDialogFragment.newInstance();
        // showDialogIfAbsent keeps repeated back presses from stacking several confirmation
        // dialogs.
        showDialogIfAbsent(confirmationFragment, confirmationDialogTag);
    }



    /**
     * Returns true when the reader is treated as disconnected. In that case the problem dialog is
     * shown, after a running order is paused.
     */
    public boolean handleDisconnected() {
        if(!readerConnection.hasSingleSupportedBcu()) {

            showConnectionProblem();
            return true;
        }
        return false;
    }


    /**
     * On the main thread, registers the listeners and then
     * starts, resumes or leaves the order as it is.
     */
    protected void startOrResumeOrder() {

        // Posting to the main looper runs the body on the main thread whatever thread calls this,
        // and it runs later, not before this method returns.
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {

                // The connection check comes first, so while disconnected no listeners are
                // registered and the order is neither started nor resumed.
                if(handleDisconnected()) {
                    return;
                }

                registerListeners();

                if(executionManager.isNotStarted()) {

                    AppLog.logInfo("OrderBaseActivity", "startOrResumeOrder. Starting order.");
                    executionManager.start(true);

                } else if(executionManager.isPaused()) {

                    AppLog.logInfo("OrderBaseActivity", "startOrResumeOrder. Resuming order.");
                    executionManager.resume();

                }else if(executionManager.isRunning()){

                    AppLog.logInfo("OrderBaseActivity", "startOrResumeOrder. OrderExecutionManager is already running.");
                } else {

                    AppLog.logInfo("OrderBaseActivity", "startOrResumeOrder. OrderExecutionManager assumed finished.");
                }

                // This is called after every branch, including right after start or resume and
                // when the order is assumed finished.
                executionManager.cancelCurrentCommand();
            }
        });
    }

    /**
     * Hands the order to the {@link #executionManager}.
     */
    protected void startOrder(OrderSnapshot orderSnapshot) {

        // orderSnapshot must be non-null, because the logging already dereferences its order and
        // meters.
        AppLog.logInfo("OrderBaseActivity", "ORDER: " + orderSnapshot.order.name);
        AppLog.logInfo("OrderBaseActivity", "METER SIZE: " + orderSnapshot.meters.size());

        // This only hands the order over; it actually starts when startOrResumeOrder later finds
        // the manager not started.
        executionManager.setOrder(orderSnapshot);
    }

    protected void showDialogIfAbsent(DialogFragment dialogFragment, String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The dialog is shown only when no fragment with this tag is present.
        if (fragmentManager.findFragmentByTag(tag) == null) {
            dialogFragment.show(getSupportFragmentManager(), tag);
        }
    }
}
