/*
 * Drives a step-by-step valve control flow for one cached meter. ValveControlState decides which
 * fragment fills the container, and callbacks from the command, confirm, throttle and completed
 * fragments move the state forward. Each command runs as an order in OrderSingleActivity, and its
 * result returns through onActivityResult. Launched without a command, the activity first requests
 * the valve status and then offers operations; launched with a single command, it starts at
 * confirmation. The flow fields are saved to and restored from the instance state, and the
 * readings returned by commands other than the status request are stored as order executions and
 * logged to analytics.
 */
package com.selvomex.readyapp.ui.valve;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.AppConfig;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.analytics.AnalyticsManager;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.RegisterValue;
import com.selvomex.readyapp.ui.BaseActivity;
import com.selvomex.readyapp.ui.dialog.DialogManager;
import com.selvomex.readyapp.ui.dialog.OkCancelDialogFragment;
import com.selvomex.readyapp.ui.order.OrderSingleActivity;
import com.selvomex.readyapp.util.DateUtils;
import com.selvomex.readyapp.util.RegisterFormatter;
import com.selvomex.readyapp.util.TextUtils2;
import com.selvomex.readyapp.valve.ValveCommand;
import com.selvomex.readyapp.order.status.ReadingHolder;
import com.selvomex.readyapp.order.status.StatusBase;
import com.selvomex.readyapp.orderexecution.OrderExecutionUtil;

import app.devices.MeterRecord;
import app.meter.identity.ValueFormatter;
import app.telegram.decode.DeviceType;
import app.util.AppLog;
import vellevo.AccessType;
import lib.app.meter.valve.ValveCommandCode;
import lib.app.meter.valve.ValveState;
import kmp.message.RegisterId;
import kmp.message.SerializedRegister;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ValveControlActivity extends BaseActivity implements ValveCommandFragment.OnCommandSelectedListener,
        ValveCommandConfirmFragment.OnCommandConfirmListener,
        ValveCommandCompletedFragment.OnCompletedListener,
        ThrottleSettingsFragment.OnSaveThrottleListener {

    private static final String TAG = "ValveControlActivity";

    /**
     * Bundle keys for the flow fields; onSaveInstanceState and the restore branch of onCreate must
     * use the same keys.
     */
    private static final String KEY_VALVE_CONTROL_STATE = "ValveControlState";
    private static final String KEY_VALVE_COMMAND = "ValveCommand";
    private static final String KEY_COMMAND_SUCCESS = "CommandSuccess";
    private static final String KEY_CURRENT_THROTTLE = "mCurrentValveThrottlePosition";
    private static final String KEY_NEW_THROTTLE = "mNewValveThrottlePosition";
    private static final String KEY_VALVE_STATUS = "ValveStatus";

    /**
     * The meter travels as a Serializable extra and the single command by enum name;
     * KEY_ORDER_RESULT is the extra read from the order screen's result intent.
     */
    private static final String EXTRA_CACHED_METER = "extra_cached_meter";
    private static final String KEY_EXTRA_SINGLE_COMMAND = "extra_single_command";
    private static final String KEY_ORDER_RESULT = "OrderResult";
    private static final String FRAGMENT_TAG = "current_valve_control_fragment";

    /**
     * Marks results from the order screen so onActivityResult can tell them from other activity
     * results.
     */
    private static final int REQUEST_CODE_ORDER_SINGLE = 1001;

    /**
     * State of the flow.
     */
    private enum ValveControlState {
        /**
         * Only SelectOperation, SetValueForOperation, ConfirmOperation and OperationCompleted have
         * a fragment in showFragment; in GetStatus and AwaitOperationCompleted the container is
         * emptied while an order runs.
         */
        GetStatus,
        SelectOperation,
        SetValueForOperation,
        ConfirmOperation,
        AwaitOperationCompleted,
        OperationCompleted
    }

    /**
     * Assigned by the inject call at the start of onCreate; used to store order executions and to
     * send analytics events.
     */
    PersistenceManager database;
    AnalyticsManager analyticsManager;

    private CachedMeter meter;
    /**
     * Meter info block; it is visible only in SelectOperation and is toggled by showFragment and
     * handleBackNavigation.
     */
    private View statusSection;
    private ValveControlState state;
    private ValveCommand command;
    private boolean commandSuccess;
    /**
     * Last known valve state; it stays Unknown until a status result is parsed, and
     * showValveStatus displays it.
     */
    private ValveState valveStatus;
    /**
     * Throttle position read from the meter, passed to ThrottleSettingsFragment as its starting
     * value.
     */
    private int currentThrottle;
    /**
     * Value sent by the SetThrottle order; onThrottleSaved sets it from the user's choice.
     */
    private int newThrottle;

    // If a single command is specified, it is confirmed and run directly.
    private ValveCommand singleCommand = null;

    /**
     * Fields are injected before super.onCreate, so database and analyticsManager are already set when
     * fragments restored during super.onCreate attach.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        ((App) getApplicationContext()).getAppDatabase().inject(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_valve_control);

        Intent intent = getIntent();
        // meter can be null if the extra is missing; the show methods then display the
        // not-available text.
        meter = (CachedMeter) intent.getSerializableExtra(EXTRA_CACHED_METER);

        String singleCommandName = intent.getStringExtra(KEY_EXTRA_SINGLE_COMMAND);
        if (singleCommandName != null) {
            // valueOf throws if the name matches no ValveCommand constant; createIntent always
            // stores command.name().
            singleCommand = ValveCommand.valueOf(singleCommandName);
        }

        // Set icon for meter type.
        ((ImageView) findViewById(R.id.iv_meter_icon)).setImageResource(R.drawable.ic_valve_info);

        statusSection = findViewById(R.id.valve_status_section);
        showMeterAddress();
        showMeterSerial();

        // On recreation the flow resumes at the saved state and no order is started again; a
        // pending order result is still delivered through onActivityResult.
        if (savedInstanceState != null) {
            // Restore transient data from saved instance state.
            state = ValveControlState.valueOf(
                    savedInstanceState.getString(KEY_VALVE_CONTROL_STATE, ValveControlState.GetStatus.name()));
            // Defaults apply only to keys absent from the bundle, and onSaveInstanceState writes
            // every key. The throttle defaults come from AppConfig.maxRetryCount.
            command = ValveCommand.valueOf(
                    savedInstanceState.getString(KEY_VALVE_COMMAND, ValveCommand.GetStatus.name()));
            commandSuccess = savedInstanceState.getBoolean(KEY_COMMAND_SUCCESS, false);
            valveStatus = ValveState.valueOf(
                    savedInstanceState.getString(KEY_VALVE_STATUS, ValveState.Open.name()));
            currentThrottle = savedInstanceState.getInt(KEY_CURRENT_THROTTLE, AppConfig.maxRetryCount);
            newThrottle = savedInstanceState.getInt(KEY_NEW_THROTTLE, AppConfig.maxRetryCount);
        } else {
            // A single command waits at confirmation and runs only after the user confirms; its
            // fragment appears when onResume renders the state.
            if (singleCommand != null) {
                // Meter view was launched to execute a single command
                state = ValveControlState.ConfirmOperation;
                command = singleCommand;
                commandSuccess = false;
                valveStatus = ValveState.Unknown;
            } else {
                // Meter view was launched to view valve state and allow the
                // user to select another action (using a submenu).
                state = ValveControlState.GetStatus;
                // Status mode launches the status order at once; the GetStatus state keeps the
                // container empty until the result comes back.
                command = ValveCommand.GetStatus;
                commandSuccess = false;
                valveStatus = ValveState.Unknown;
                startValveCommand(); // Request status.
            }
        }

        // Shows Unknown, or the not-available text when there is no serial, until a status result
        // updates valveStatus.
        showValveStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs after onActivityResult when the order screen closes, so the state chosen
        // there is rendered here, without animation.
        refreshScreen(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save transient data to instance state.
        outState.putString(KEY_VALVE_CONTROL_STATE, state.name());
        // Enums are saved by name to match the valueOf calls in onCreate.
        outState.putString(KEY_VALVE_COMMAND, command.name());
        outState.putBoolean(KEY_COMMAND_SUCCESS, commandSuccess);
        outState.putString(KEY_VALVE_STATUS, valveStatus.name());
        outState.putInt(KEY_CURRENT_THROTTLE, currentThrottle);
        outState.putInt(KEY_NEW_THROTTLE, newThrottle);
    }

    // Handles click on the back button in the top navigation bar.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                handleBackNavigation();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Creates an intent to run a single valve command for a given meter.
     *
     * @param context context to start the activity from.
     * @param meter the meter to run the valve command for.
     * @param command the valve command to run.
     * @return the new intent.
     */
    public static Intent createIntent(Context context, CachedMeter meter,
                                      ValveCommand command) {
        // The presence of the command name makes onCreate start at confirmation instead of
        // requesting the status.
        Intent intent = new Intent(context, ValveControlActivity.class);
        intent.putExtra(EXTRA_CACHED_METER, meter);
        intent.putExtra(KEY_EXTRA_SINGLE_COMMAND, command.name());
        return intent;
    }

    /**
     * Creates an intent to show valve status for a given meter.
     *
     * @param context the context to launch from.
     * @param meter the meter to show valve status for.
     * @return the intent to start.
     */
    public static Intent createIntent(Context context, CachedMeter meter) {
        // Without the single-command extra, onCreate starts in status mode and requests the status
        // at once.
        Intent intent = new Intent(context, ValveControlActivity.class);
        intent.putExtra(EXTRA_CACHED_METER, meter);
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == REQUEST_CODE_ORDER_SINGLE) {
            commandSuccess = resultCode == RESULT_OK;
            // The order's result code is passed on unchanged to whoever started this activity.
            setResult(resultCode);

            // A status request that succeeds moves on to the operation list, result code 2 closes
            // the activity, and any other failure shows the completed screen for GetStatus, which
            // reports that the status request failed.
            if (command.equals(ValveCommand.GetStatus)) {
                if (commandSuccess) {
                    updateFromOrderResult(data);
                    state = ValveControlState.SelectOperation;
                } else if (resultCode == 2) {
                    finish();
                } else {
                    AppLog.logDebug(TAG, "Get information from valve failed");
                    state = ValveControlState.OperationCompleted;
                }
            } else {

                // For other commands, result code 2 returns to the list without storing or logging
                // anything; any other code, success or not, stores any returned readings and logs
                // the outcome before the completed screen.
                if (resultCode == 2) {
                    state = ValveControlState.SelectOperation;
                } else {
                    saveOrderReading(data);

                    logCommandCompleted(command, commandSuccess);
                    state = ValveControlState.OperationCompleted;
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        handleBackNavigation();
    }

    /**
     * One analytics event per started command, with the command name as its only parameter;
     * logCommandCompleted adds the success flag.
     */
    private void logCommandStarted(ValveCommand command) {
        String commandStartedEventName = "Valve command started";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("Valve command", command.name());
        analyticsManager.logEvent(commandStartedEventName, params);
    }

    private void logCommandCompleted(ValveCommand command, boolean success) {
        String commandCompletedEventName = "Valve command completed";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("Valve command", command.name());
        params.put("Command success", String.valueOf(success));
        analyticsManager.logEvent(commandCompletedEventName, params);
    }

    /**
     * Stores the readings only when the result is a ReadingHolder; null data or any other result
     * type stores nothing.
     */
    private void saveOrderReading(@Nullable Intent data) {
        if (data != null) {
            StatusBase orderResult = (StatusBase) data.getSerializableExtra(KEY_ORDER_RESULT);

            AppLog.logInfo(TAG, "Received orderResult");
            if (orderResult instanceof ReadingHolder) {
                ReadingHolder mReadingHolder = (ReadingHolder) orderResult;
                // A single timestamp is shared by every register value and by the execution
                // itself, so they all carry the same read time.
                Date readTimestamp = new Date();
                // Conversion or storage failures are logged and swallowed, so the completed screen
                // still appears.
                try {

                    OrderExecutionUtil.createOrderExecution(
                            database, meter,
                            toRegisterValues(mReadingHolder.readings, readTimestamp),
                            readTimestamp, false);

                } catch (Exception e) {
                    AppLog.logError(TAG, "Failed to create reading from registers.", e);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Keeps only ValveStatus and InfoCode registers. For example, a result with ValveStatus,
     * ValveThrottlePosition and InfoCode yields at most two values, and an empty list when none
     * match.
     */
    private List<RegisterValue> toRegisterValues(List<SerializedRegister> registers, Date readTimestamp) {
        List<RegisterValue> registerValues = new ArrayList<>();
        for (SerializedRegister sr : registers) {
            if (!sr.register.registerId.equals(RegisterId.ValveStatus)
                    && !sr.register.registerId.equals(RegisterId.InfoCode)) {
                continue;
            }

            MeterRecord record = ValueFormatter.toRecord(sr.register, DeviceType.ValveGasOrWater);
            // Records without an OBIS code are skipped, which can also leave the list empty.
            if (record.obisCode != null) {
                registerValues.add(toRegisterValue(record, readTimestamp));
            }
        }

        return registerValues;
    }

    private RegisterValue toRegisterValue(MeterRecord record, Date readTimestamp) {
        RegisterValue rv = new RegisterValue();
        rv.value = record.value;
        rv.obisCode = record.obisCode;
        // The unit fills both the origin and the current unit field, while scale and raw value go
        // only to the origin fields.
        rv.originUnit = rv.unit = record.unit;
        rv.originScale = record.scale;
        rv.originValue = record.rawValue;

        rv.readTime = DateUtils.formatTimestamp(readTimestamp);
        return rv;
    }

    /**
     * Shows the fragment for the current state. The meter info under the commands
     * is only visible while an operation is being selected.
     *
     */
    private void showFragment(boolean animate, boolean back) {
        Fragment fragment = null;

        if (state.equals(ValveControlState.SelectOperation)) {
            statusSection.setVisibility(View.VISIBLE);
        } else {
            statusSection.setVisibility(View.INVISIBLE);
        }

        // Visible states get a fresh fragment built from the current fields; GetStatus and
        // AwaitOperationCompleted fall to default and get none.
        switch(state) {
            case SelectOperation:
                fragment = ValveCommandFragment.newInstance();
                break;
            case ConfirmOperation:
                fragment = ValveCommandConfirmFragment.newInstance(command);
                break;
            case OperationCompleted:
                fragment = ValveCommandCompletedFragment.newInstance(command, commandSuccess);
                break;
            case SetValueForOperation:
                // Reuse Throttle fragment on rotation!
                fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
                // Reusing the tagged instance after rotation keeps that fragment; only when it is
                // missing is a new one started from currentThrottle.
                if (!(fragment instanceof ThrottleSettingsFragment))
                    fragment = ThrottleSettingsFragment.newInstance(currentThrottle);
                break;
            default:
                fragment = null;
                break;
        }

        if (fragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Back navigation slides in from the left and forward navigation from the right; the
            // pop animations apply only if the transaction is popped.
            if (animate) {
                if (back) {
                    transaction.setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_right,
                            R.anim.pop_slide_in_from_left, R.anim.pop_slide_out_to_right);
                } else {
                    transaction.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left,
                            R.anim.pop_slide_in_from_right, R.anim.pop_slide_out_to_left);
                }
            }
            // Every fragment uses FRAGMENT_TAG, so the current one can be found again for reuse or
            // removal.
            transaction.replace(R.id.fragment_container, fragment, FRAGMENT_TAG);
            transaction.commit();
        } else {

            // With no fragment for the state, whatever is shown is removed so the container stays
            // empty while an order runs; the removal always uses the forward slide.
            Fragment existing = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            if (existing != null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (animate) {
                    transaction.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left,
                            R.anim.pop_slide_in_from_right, R.anim.pop_slide_out_to_left);
                }
                transaction.remove(existing);
                transaction.commit();
            }
        }
    }

    /**
     * Renders the current state as forward navigation; back paths call showFragment with back set
     * instead.
     */
    private void refreshScreen(boolean animate) {
        showFragment(animate, false);
    }


    /**
     * Builds the JSON parameter for an order, with Locale.ROOT keeping the digits ASCII. For
     * example, 35 gives { "Value": 35 }. Valve command codes are wrapped the same way.
     */
    private static String formatThrottleJson(int throttle) {
        return String.format(
                Locale.ROOT,
                "{ \"Value\": %d }",
                throttle);
    }

    /**
     * Handles a click on the back button or back gesture.
     */
    private void handleBackNavigation() {
        // Back from the throttle screen, or from a confirmation in list mode, returns to the list.
        // Back from the list, the result, the status request, or a single-command confirmation
        // leaves through goBack.
        switch (state) {
            case SelectOperation:      // Back exits the Valve Command user flow.
                goBack();
                break;
            case SetValueForOperation:
                statusSection.setVisibility(View.VISIBLE);
                state = ValveControlState.SelectOperation;
                showFragment(true, true);
                break;
            case ConfirmOperation:     // Back exits the valve command within the group of valve commands.
                if (singleCommand != null) {
                    goBack();
                } else {
                    statusSection.setVisibility(View.VISIBLE);
                    state = ValveControlState.SelectOperation;
                    showFragment(true, true);
                }
                break;
            case OperationCompleted:   // Back exits the valve command within the group of valve commands.
                goBack();
                break;
            case GetStatus:            // Back exits during status update.
                goBack();
                break;
            case AwaitOperationCompleted:
                // While an order runs, leaving needs confirmation: OK leaves through goBack
                // without changing state, and Cancel keeps waiting.
                DialogManager.showOkCancelDialog(
                        getSupportFragmentManager(),
                        getString(R.string.cancel),
                        getString(R.string.abort_valve_command_dialog_text),
                        new OkCancelDialogFragment.OkCancelListener() {
                            @Override
                            public void onOkClicked() {
                                ValveControlActivity.this.goBack();
                            }

                            @Override
                            public void onCancelClicked() {
                                // Action was cancelled: do nothing.
                            }
                        });
                break;
        }
    }

    // Pops the stack or exits the Activity.
    private void goBack() {
        FragmentManager fm = getSupportFragmentManager();
        AppLog.logInfo(TAG, "getBackStackEntryCount: " + fm.getBackStackEntryCount());
        // With more than one back stack entry only the top is popped; otherwise the activity
        // finishes.
        if (fm.getBackStackEntryCount() > 1) {
            fm.popBackStack();
        } else {
            finish();
        }
    }

    /**
     * Maps the current command to an order name, a parameter and a progress text for
     * OrderSingleActivity, so callers must set command first, and newThrottle as well for
     * SetThrottle. GetStatus and any unlisted command fall to the default status request.
     */
    private void startValveCommand() {
        Intent intent;
        switch (command) {
            case Open:
                // The four valve moves share one order name and differ only in the command code
                // wrapped as JSON.
                intent = OrderSingleActivity.createMeterIntent(
                        this, meter, "AppInternal_SetValveCommand",
                        formatThrottleJson(ValveCommandCode.Open.code), R.string.valve_progress_opening);
                break;
            case OpenConditionally:
                intent = OrderSingleActivity.createMeterIntent(
                        this, meter, "AppInternal_SetValveCommand",
                        formatThrottleJson(ValveCommandCode.OpenValidation.code), R.string.valve_progress_opening_conditionally);
                break;
            case Throttle:
                intent = OrderSingleActivity.createMeterIntent(
                        this, meter, "AppInternal_SetValveCommand",
                        formatThrottleJson(ValveCommandCode.Throttle.code), R.string.valve_progress_throttle);
                break;
            case Close:
                intent = OrderSingleActivity.createMeterIntent(
                        this, meter, "AppInternal_SetValveCommand",
                        formatThrottleJson(ValveCommandCode.Close.code), R.string.valve_progress_closing);
                break;
            case EnableValveConfiguration:
                // Enabling configuration sends an access type name as its parameter instead of
                // JSON.
                intent = OrderSingleActivity.createMeterIntent(
                        this, meter, "AppInternal_VelleVoAccess",
                        AccessType.WriteEnable.name(), R.string.valve_progress_enable_valve_configuration);
                break;
            case SetThrottle:
                intent = OrderSingleActivity.createMeterIntent(
                        this, meter, "AppInternal_SetThrottleValue",
                        formatThrottleJson(newThrottle), R.string.valve_progress_change_throttle);
                break;
            case ClearTamperInfo:
                // Clearing tamper info and the status request both send the string 0 as their
                // parameter.
                intent = OrderSingleActivity.createMeterIntent(
                        this, meter, "AppInternal_ClearTamperInfo",
                        "0", R.string.valve_progress_clearing_tamper_info);
                break;
            default:
                intent = OrderSingleActivity.createMeterIntent(this, meter,
                        "AppInternal_GetValveStatus", "0", R.string.valve_progress_getting_status);
                break;
        }

        // Start activity
        startActivityForResult(intent, REQUEST_CODE_ORDER_SINGLE);
        // Called right after the start so the progress screen appears with no transition.
        overridePendingTransition(0, 0); // No transition animation.
    }

    /**
     * Change valve throttle position.
     */
    @Override
    public void onThrottleChangeRequested() {
        // Setting SetThrottle here lets onThrottleSaved log and run the right command later.
        state = ValveControlState.SetValueForOperation;
        command = ValveCommand.SetThrottle;
        refreshScreen(true);
    }

    /**
     * Initiate change of valve throttle position.
     */
    @Override
    public void onThrottleSaved(int newThrottle) {
        AppLog.logDebug(TAG, String.format(Locale.getDefault(), "User started to changed throttle to: %d", newThrottle));
        logCommandStarted(command);
        // The parameter shadows the field, and the field must be set before startValveCommand,
        // which reads it to build the order.
        this.newThrottle = newThrottle;
        // The waiting state has no fragment, so refreshScreen removes the throttle screen before
        // the order screen opens.
        state = ValveControlState.AwaitOperationCompleted;
        refreshScreen(true);
        startValveCommand();
    }

    @Override
    public void onCompleted() {
        // OK on the completed screen ends the activity; onActivityResult has already set the
        // result code.
        finish();
    }

    /**
     * Shows the confirmation for the command selected by the user.
     */
    @Override
    public void onCommandSelected(ValveCommand command) {
        // Only shows the confirmation; nothing is sent until onConfigurationSelected.
        this.command = command;
        state = ValveControlState.ConfirmOperation;
        refreshScreen(true);
    }

    /**
     * Cancel the command selected by the user.
     */
    @Override
    public void onCommandCancelled() {
        // In single-command mode there is no list to return to, so cancel leaves the same way back
        // does; otherwise it slides back to the list, and showFragment shows the meter info again.
        if (singleCommand != null) {
            goBack();
        } else {
            state = ValveControlState.SelectOperation;
            showFragment(true, true);
        }
    }

    /**
     * Starts the command confirmed by the user.
     */
    @Override
    public void onConfigurationSelected(ValveCommand command) {
        // The command passed by the confirmation replaces the stored one before it is logged and
        // sent.
        this.command = command;
        AppLog.logDebug(TAG, String.format("User confirmed command: %s", command.name()));
        logCommandStarted(this.command);
        // The empty waiting state keeps handleBackNavigation asking before it abandons the running
        // order.
        state = ValveControlState.AwaitOperationCompleted;
        refreshScreen(true);
        startValveCommand();
    }

    private void showMeterAddress() {
        // A null meter or a blank address shows the not-available text.
        if (null == meter || TextUtils2.isNullOrBlank(meter.address)) {
            ((TextView)findViewById(R.id.meter_address)).setText(getResources().getString(R.string.not_available));
        } else {
            ((TextView)findViewById(R.id.meter_address)).setText(meter.address);
        }
    }

    private void showMeterSerial() {
        if (null == meter || TextUtils2.isNullOrBlank(meter.serialNumber)) {
            ((TextView)findViewById(R.id.meter_serial_number)).setText(getResources().getString(R.string.not_available));
        } else {
            ((TextView)findViewById(R.id.meter_serial_number)).setText(meter.serialNumber);
        }
    }

    private void showValveStatus() {
        // Uses the serial number to decide availability; with a serial present the label comes
        // from valveStatus, which may still be Unknown.
        if (null == meter || TextUtils2.isNullOrBlank(meter.serialNumber)) {
            ((TextView)findViewById(R.id.valve_status_text)).setText(getResources().getString(R.string.not_available));
        } else {
            ((TextView) findViewById(R.id.valve_status_text))
                    .setText(RegisterFormatter.valveLabel(valveStatus, this));
        }
    }

    /**
     * Sets valve control status from register.
     * @param sr containing the serialized data.
     */
    private void setStatusFromRegister(SerializedRegister sr) {
        try {
            // The value is narrowed to int and then to byte for ValveState.fromCode; any exception
            // leaves valveStatus unchanged.
            int numericStatus = (int) sr.register.getValue();
            valveStatus = ValveState.fromCode((byte) numericStatus);
            AppLog.logInfo(TAG, "Current ValveStatus is " + valveStatus);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets current and new valve throttle position from register.
     * @param sr containing the serialized data.
     */
    private void setThrottleFromRegister(SerializedRegister sr) {
        try {
            int throttle = (int) sr.register.getValue();
            // Both fields start from the read position; newThrottle is replaced again when the
            // user saves a value.
            newThrottle = currentThrottle = throttle;
            AppLog.logInfo(TAG, "Current ValveThrottlePosition is " + currentThrottle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates UI from an order result.
     * @param data the intent.
     */
    private void updateFromOrderResult(@Nullable Intent data) {
        if (data != null) {
            StatusBase orderResult = (StatusBase) data.getSerializableExtra(KEY_ORDER_RESULT);

            AppLog.logInfo(TAG, "Received orderResult");
            if (orderResult instanceof ReadingHolder) {
                ReadingHolder mReadingHolder = (ReadingHolder) orderResult;
                // Reset first, so a result without a ValveStatus register, or one that fails to
                // parse, shows Unknown rather than an older status.
                valveStatus = ValveState.Unknown;
                AppLog.logInfo(TAG, "GetRegisterOrderResult has " + mReadingHolder.readings.size() + " registers.");
                // When several registers share an id, the last one parsed wins.
                for (SerializedRegister sr : mReadingHolder.readings) {
                    AppLog.logInfo(TAG, "register: " + sr.register.toString());
                    if (sr.register.registerId.equals(RegisterId.ValveStatus)) {
                        setStatusFromRegister(sr);
                    }
                    if (sr.register.registerId.equals(RegisterId.ValveThrottlePosition)) {
                        setThrottleFromRegister(sr);
                    }
                }
            }
            // Refreshes the label only when data arrived; the throttle is not shown here but feeds
            // the throttle fragment.
            showValveStatus();
        }
    }
}
