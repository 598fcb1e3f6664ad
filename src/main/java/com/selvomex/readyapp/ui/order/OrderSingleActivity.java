/*
 * Builds and runs an order for one cached meter or one infrastructure device from intent extras,
 * shows an OrderSingleProgressFragment while it runs, and reports the outcome through setResult.
 * createMeterIntent and createInfrastructureIntent fill the extras that onCreate reads. onCreate
 * turns them into OrderCommand objects, builds an OrderSnapshot through OrderUtils and hands it to
 * the base class, which starts it in startOrResumeOrder. The UiCallback built in the constructor
 * maps manager events to result codes: -1 for done, 1, 3, 4 or 5 for a failure, 6 for retry, and 2
 * wherever the user cancels or leaves.
 */
package com.selvomex.readyapp.ui.order;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.devices.MeterModel;
import app.util.AppLog;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.cache.InfrastructureDraft;
import com.selvomex.readyapp.callbacks.UiCallback;
import com.selvomex.readyapp.db.model.OrderCommand;
import com.selvomex.readyapp.order.OrderSnapshot;
import com.selvomex.readyapp.order.OrderUtils;
import com.selvomex.readyapp.order.status.ErrorCode;
import com.selvomex.readyapp.order.status.JobState;
import com.selvomex.readyapp.order.status.OrderMeter;
import com.selvomex.readyapp.order.status.StatusBase;
import com.selvomex.readyapp.util.TextUtils2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Runs an order with one or more commands on a single cached meter
 * or infrastructure device and shows its progress.
 * The outcome is returned to the caller as the activity result.
 */
public class OrderSingleActivity extends OrderBaseActivity {

    /**
     * The intent helpers set only one of these two; the address and serial-number display prefers
     * the meter and falls back to the infrastructure device.
     */
    private CachedMeter  cachedMeter;
    private InfrastructureDraft cachedInfrastructure;
    /**
     * Built in onCreate; it stays null when neither order branch runs or when building the order
     * throws.
     */
    private OrderSnapshot orderSnapshot;

    /**
     * Defaults to R.string.unknown when the extra is missing, and is also passed to the progress
     * fragment.
     */
    private int titleResourceId;

    //Fragment that shows the progress of the order to the user
    private OrderSingleProgressFragment mProgressFragment;

    /**
     * This is the same object as operationCallback, so it is what the base class registers with
     * the manager.
     */
    UiCallback orderCallback;

    public OrderSingleActivity() {
        // Assigned in the constructor so the callback already exists before the base class
        // registers it on resume.
        operationCallback = orderCallback = new UiCallback() {
            @Override
            public void onOrderFinished() {
                AppLog.logInfo("OrderSingleActivity", "OnOrderFinished");
                // onFinishRequested resets the manager, marks the order finished and finishes the
                // activity with whatever result was last set.
                OrderSingleActivity.this.onFinishRequested();
            }

            @Override
            public void onMeterRetryable(String serialNumber) {
                AppLog.logInfo("OrderSingleActivity", "OnOperationRetry! - SN: " + serialNumber);
                // After processAllMeters, result code 6 is set without data and the activity
                // finishes, so the caller receives 6.
                OrderSingleActivity.this.executionManager.processAllMeters();
                OrderSingleActivity.this.setOrderResult(null, 6);
                OrderSingleActivity.this.finish();
            }

            @Override
            public void onMeterFailed(String serialNumber) {
                AppLog.logInfo("OrderSingleActivity", "OnOperationFailed! - SN: " + serialNumber);
                // getMeter must return a meter for this serial number, because its error and
                // result are read without a check.
                OrderMeter orderMeter = OrderSingleActivity.this.executionManager.getMeter(serialNumber);
                StatusBase orderResult = orderMeter.result;
                AppLog.logInfo("OrderSingleActivity",
                        "orderMeter: " + (orderMeter.getError() != null ? orderMeter.getError().name() : "NULL")
                        + " orderResult: " + (orderResult != null ? orderResult.toString() : "NULL"));
                // The error is checked before the status: COMMUNICATION_ERROR gives 4 even if the
                // job timed out, COULD_NOT_SET_VALUE gives 5, otherwise a TIMEOUT state gives 3,
                // and anything else gives 1.
                int resultCode = orderMeter.getError() == ErrorCode.COMMUNICATION_ERROR ? 4
                        : orderMeter.getError() == ErrorCode.COULD_NOT_SET_VALUE ? 5
                        : orderMeter.status == JobState.TIMEOUT ? 3 : 1;
                // Only the result is set here; the activity does not finish in this callback.
                OrderSingleActivity.this.setOrderResult(orderResult, resultCode);
            }

            @Override
            public void onMeterDone(String serialNumber) {
                AppLog.logInfo("OrderSingleActivity", "OnOperationSuccess! - SN: " + serialNumber);
                StatusBase orderResult = OrderSingleActivity.this.executionManager.getMeter(serialNumber).result;
                // -1 is the value of Activity.RESULT_OK, and the meter's result travels with it as
                // data.
                OrderSingleActivity.this.setOrderResult(orderResult, -1);
            }

            @Override
            public void onMeterStarted(String serialNumber) {
                AppLog.logInfo("OrderSingleActivity", "OnOperationStarted! - SN: " + serialNumber);
                // showProgressView makes sure a progress fragment is assigned before its title is
                // updated.
                OrderSingleActivity.this.showProgressView();
                if (OrderSingleActivity.this.mProgressFragment != null) {
                    OrderSingleActivity.this.mProgressFragment.updateTitleText();
                }
            }

            @Override
            public void onProgress(boolean indeterminate, int progress, int total) {
                AppLog.logInfo("OrderSingleActivity",
                        String.format(Locale.getDefault(), "updateProgress( %d, %d)", progress, total));
                // After recreation, onCreate skips showProgressView because savedInstanceState is
                // non-null, so the field can be null until showProgressView looks the fragment up
                // by tag or creates a new one.
                if (OrderSingleActivity.this.mProgressFragment != null) {
                    OrderSingleActivity.this.mProgressFragment.setProgressState(indeterminate, progress, total);
                } else {
                    //The progress fragment may have been recreated, look it up again
                    OrderSingleActivity.this.showProgressView();
                    if (OrderSingleActivity.this.mProgressFragment != null) {
                        OrderSingleActivity.this.mProgressFragment.setProgressState(indeterminate, progress, total);
                    } else {
                        AppLog.logInfo("OrderSingleActivity", "Failed to reattach mOrderSingleProgressFragment");
                    }
                }
            }

            // Deliberately empty; the load result is not shown on this screen.
            @Override
            public void onOrderLoaded(boolean success) {
            }
        };
    }

    //Shows the meter's address, else the infrastructure's address
    private void showMeterAddress() {
        // A blank value counts as missing, so a meter address of only spaces falls through to the
        // infrastructure address, or to not_available.
        if (cachedMeter != null && !TextUtils2.isNullOrBlank(cachedMeter.address)) {
            ((TextView) findViewById(R.id.meter_address)).setText(cachedMeter.address);
        } else if (cachedInfrastructure != null && !TextUtils2.isNullOrBlank(cachedInfrastructure.getAddress())) {
            ((TextView) findViewById(R.id.meter_address)).setText(cachedInfrastructure.getAddress());
        } else {
            ((TextView) findViewById(R.id.meter_address)).setText(getResources().getString(R.string.not_available));
        }
    }

    //Shows the meter's serial number, else the infrastructure's serial number
    private void showSerialNumber() {
        // Same fallback order as the address: meter, then infrastructure device, then
        // not_available.
        if (cachedMeter != null && !TextUtils2.isNullOrBlank(cachedMeter.serialNumber)) {
            ((TextView) findViewById(R.id.meter_serial_number)).setText(cachedMeter.serialNumber);
        } else if (cachedInfrastructure != null && !TextUtils2.isNullOrBlank(cachedInfrastructure.serialNumber)) {
            ((TextView) findViewById(R.id.meter_serial_number)).setText(cachedInfrastructure.serialNumber);
        } else {
            ((TextView) findViewById(R.id.meter_serial_number))
                    .setText(getResources().getString(R.string.not_available));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        ((App) getApplicationContext()).getAppDatabase().inject(this);

        // Injection runs before super.onCreate, so the injected fields are already set when the
        // base class's onCreate runs.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order_single);

        Intent intent = getIntent();
        // Without an intent no title, details or order are set up.
        if(intent != null) {

            this.cachedMeter = (CachedMeter) intent.getSerializableExtra("cached_meter");
            this.cachedInfrastructure = (InfrastructureDraft) intent.getSerializableExtra("cached_infrastructure");

            String commandName = intent.getStringExtra("command_name");
            ArrayList<String> commandNames = intent.getStringArrayListExtra("command_names");
            String commandValue = intent.getStringExtra("command_value");
            ArrayList<String> commandValues = intent.getStringArrayListExtra("command_values");

            this.titleResourceId = intent.getIntExtra("title_resource_id", R.string.unknown);
            setTitle(titleResourceId);

            if(cachedMeter != null) {
                // The icon is swapped only when the meter's internalMeterType matches the
                // SelvomexValve name exactly.
                if (MeterModel.SelvomexValve.name().equals(cachedMeter.internalMeterType)) {
                    //Set the other "valve" info image object
                    ImageView imageviewMeterIcon = findViewById(R.id.iv_meter_icon);
                    imageviewMeterIcon.setImageResource(R.drawable.ic_valve_info);
                }
            }

            showMeterAddress();
            showSerialNumber();

            //The order has not been started
            //thus it is safe to start it
            if(savedInstanceState == null && executionManager.isNotStarted()) {

                // The meter branch requires a non-null command value; commandName may be null. For
                // example, a createMeterIntent call with a null value starts no order.
                if(cachedMeter != null && commandValue != null) {

                    try {

                        OrderCommand orderCommand = new OrderCommand();
                        // Each command gets a fresh random UUID as its id.
                        orderCommand.commandId = UUID.randomUUID().toString();
                        orderCommand.optionName = commandName;
                        orderCommand.type = commandName;
                        orderCommand.args = commandValue;

                        if(cachedMeter != null) {
                            // The single-command order is built with the injected persistence
                            // manager.
                            orderSnapshot = OrderUtils.createSingleCommandOrder(database, cachedMeter, orderCommand);
                        }

                        // If building throws, this line and showProgressView are skipped; the
                        // catch below only logs, and the activity stays open with no order.
                        startOrder(orderSnapshot);

                        //The progress fragment is only shown once the order has started
                        showProgressView();

                    } catch (Exception ex) {
                        AppLog.logError("OrderSingleActivity", "Could not create single memory order", ex);
                    }
                }


                // This branch needs command names; command values are optional.
                if(cachedInfrastructure != null && commandNames != null) {

                    try {

                        StringBuilder sb = new StringBuilder();
                        sb.append("Starting order to Infrastructure: ");
                        sb.append(cachedInfrastructure.serialNumber);
                        sb.append(", ");

                        List<OrderCommand> orderCommands = new ArrayList<>();
                        // Values must either be absent or match the names in count. For example, 3
                        // names with 2 values throws here, the catch logs it, and no order starts.
                        // With no values, every argument is "".
                        if(commandValues != null && commandValues.size() != commandNames.size()) {
                            throw new IllegalArgumentException("Missing arguments");
                        }

                        for(int i = 0; i < commandNames.size(); i++) {

                            String commandTopic = commandNames.get(i);
                            String commandArgs = commandValues == null ? "" : commandValues.get(i);

                            OrderCommand orderCommand = new OrderCommand();
                            orderCommand.commandId = UUID.randomUUID().toString();
                            orderCommand.optionName = commandTopic;
                            // Only infrastructure commands set optionTopic, and it is set to the
                            // same text as optionName and type.
                            orderCommand.optionTopic = commandTopic;
                            orderCommand.type = commandTopic;
                            orderCommand.args = commandArgs;

                            orderCommands.add(orderCommand);

                            sb.append("OrderCommand( ");
                            sb.append(commandTopic);
                            sb.append(", ");
                            sb.append(commandArgs);
                            sb.append(")");
                        }

                        AppLog.logDebug("OrderSingleActivity", sb.toString());

                        // Unlike the meter branch, this order is built without the persistence
                        // manager.
                        orderSnapshot = OrderUtils.createOrderForDevice(cachedInfrastructure, orderCommands);

                        startOrder(orderSnapshot);

                        //The progress fragment is only shown once the order has started
                        showProgressView();

                    } catch (Exception ex) {
                        AppLog.logError("OrderSingleActivity", "Could not create single memory order", ex);
                    }
                }
            }
        }
    }




    @Override
    protected void handleBack() {

        // When the running order has a device in focus, the user is asked to confirm, and a yes
        // leads to cancelOrder. A running order without a focused device, or a paused order, is
        // reset at once, result 2 is set and the activity goes back.
        if(executionManager.isRunning()) {
            if(executionManager.getDeviceInFocus() != null) {
                showConfirmation();
            } else {
                executionManager.reset();
                setOrderResult(null, 2);
                goBack();
            }
        } else if(executionManager.isPaused()) {
            executionManager.reset();
            setOrderResult(null, 2);
            goBack();
        } else {
            // A not-started or finished order is not reset here; onDestroy resets it when the
            // activity finishes.
            setOrderResult(null, 2);
            goBack();
        }
    }

    @Override
    public void cancelOrder() {
        // Result 2 is set before reset and navigation, so a caller that cancelled through the
        // confirmation dialog receives 2.
        setOrderResult(null, 2);
        executionManager.reset();
        goBack();
    }

    @Override
    public void finish() {
        AppLog.logInfo("OrderSingleActivity", "finish");
        super.finish();
        // Passing 0 for both animations turns off the exit transition.
        overridePendingTransition(0, 0);
    }


    /**
     * Shows the progress fragment, reusing it if it is already added.
     */
    void showProgressView() {

        AppLog.logInfo("OrderSingleActivity", "showProgressView");

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("ORDER_PROGRESS_FRAGMENT_TAG");

        // The lookup by tag keeps a second progress fragment from being added; an existing one is
        // reused after recreation.
        if(fragment == null) {

            mProgressFragment = OrderSingleProgressFragment.newInstance(titleResourceId);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left,
                    R.anim.pop_slide_in_from_right, R.anim.pop_slide_out_to_left);
            fragmentTransaction.replace(R.id.fragment_container, mProgressFragment, "ORDER_PROGRESS_FRAGMENT_TAG");
            try {
                // commit throws IllegalStateException once the activity state has been saved. It
                // is ignored, and mProgressFragment still points at the instance that was not
                // committed.
                fragmentTransaction.commit();
            } catch (IllegalStateException ex) {
                //ignored
            }


        } else {
            mProgressFragment = (OrderSingleProgressFragment) fragment;
        }
    }



    @Override
    void showFailedMeters(List<OrderMeter> failedMeters) {

        // Failed meters are only logged, not shown, on this screen.
        AppLog.logInfo("OrderSingleActivity", String.format(Locale.getDefault(), "showFailedMeters(Count: %d)", failedMeters.size()));
    }




    private void setOrderResult(StatusBase statusBase, int resultCode) {

        // The caller gets only the result set by the last call before finish. For example, a
        // failure code is replaced by 2 if the user then goes back.
        if(statusBase != null) {
            AppLog.logInfo("OrderSingleActivity", "Forwarding orderResult");
            Intent intent = new Intent();
            intent.putExtra("OrderResult", statusBase);
            setResult(resultCode, intent);

        } else {
            AppLog.logInfo("OrderSingleActivity", "No orderResult received");
            setResult(resultCode);
        }
    }


    /**
     * All convenience functions to start {@link OrderSingleActivity}
     */

    //For a single command on a cached meter
    public static Intent createMeterIntent(Context context, CachedMeter cachedMeter, String commandTopic, String commandValue, @StringRes int titleResourceId) {

        AppLog.logInfo("OrderSingleActivity", "createIntent");

        // Only the meter extras are set, so onCreate's infrastructure branch, which needs
        // command_names, is skipped.
        Intent intent = new Intent(context, OrderSingleActivity.class);
        intent.putExtra("cached_meter", cachedMeter);
        intent.putExtra("command_name", commandTopic);
        intent.putExtra("command_value", commandValue);
        intent.putExtra("title_resource_id", titleResourceId);
        return intent;
    }

    //For commands on an infrastructure device
    public static Intent createInfrastructureIntent(Context context, InfrastructureDraft cachedInfrastructure,
                                                ArrayList<String> commandNames, ArrayList<String> commandValues, @StringRes int titleResourceId) {

        AppLog.logInfo("OrderSingleActivity", "createIntent");

        Intent intent = new Intent(context, OrderSingleActivity.class);
        // command_values may be null, in which case every command gets an empty argument.
        // Otherwise it must have as many entries as commandNames, or onCreate starts no order.
        intent.putExtra("cached_infrastructure", cachedInfrastructure);
        intent.putStringArrayListExtra("command_names", commandNames);
        intent.putStringArrayListExtra("command_values", commandValues);
        intent.putExtra("title_resource_id", titleResourceId);
        return intent;
    }

}
