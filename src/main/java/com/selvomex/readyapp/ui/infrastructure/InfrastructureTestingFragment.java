/*
 * Runs a two-step infrastructure test and shows its outcome. It first launches an order activity
 * for the system-data command, then shows a 2-second countdown with a progress bar, then launches
 * the system-status command; each result comes back through onActivityResult, which feeds any
 * returned DeviceStatus to infrastructureUpdater. The integer field state links these steps:
 * handleState acts on it, while onActivityResult and the dialog callbacks set it. When a final or
 * error state is reached, icons for internet, server and meters are shown, along with a meter list
 * padded to five rows. Failures open an OK/Cancel dialog, and the host activity must implement the
 * listener interface that receives completion and abort.
 */
package com.selvomex.readyapp.ui.infrastructure;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.selvomex.meterdriver.kmp.commands.gcdcommands.WMBusExtendedIdentity;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.cache.InfrastructureDraft;
import com.selvomex.readyapp.cache.InfrastructureProvider;
import com.selvomex.readyapp.error.DataParseException;
import com.selvomex.readyapp.infrastructure.InfrastructureCommands;
import com.selvomex.readyapp.infrastructure.InfrastructureFormatter;
import com.selvomex.readyapp.infrastructure.InfrastructureUpdater;
import com.selvomex.readyapp.order.status.DeviceStatus;
import com.selvomex.readyapp.ui.dialog.DialogManager;
import com.selvomex.readyapp.ui.dialog.OkCancelDialogFragment;
import com.selvomex.readyapp.ui.order.OrderSingleActivity;
import com.selvomex.readyapp.ui.repeaterlist.RepeaterLinkItemFactory;
import com.selvomex.readyapp.ui.widget.SelvomexProgressBar;

import app.util.AppLog;

/**
 * This shows handles the controller flow, while testing the infrastructure
 */
public class InfrastructureTestingFragment extends Fragment implements OkCancelDialogFragment.OkCancelListener {

    private static final String TAG = "InfrastructureTestingFragment";
    private static final String EXTRA_ID = "extra_id";
    private static final String EXTRA_ORDER_RESULT = "OrderResult";
    /**
     * Request codes passed to startActivityForResult, matched again in onActivityResult, and also
     * used to look up commands through getOperationCommands.
     */
    private static final int CMD_GET_SYSTEM_DATA = 2001;
    private static final int CMD_GET_SYSTEM_STATUS = 2002;
    /**
     * Result codes from the order activity that onActivityResult handles besides
     * Activity.RESULT_OK; any other code is treated as an unknown error.
     */
    private static final int RESULT_USER_ABORTED = 2;
    private static final int RESULT_TIMEOUT = 3;
    private static final int RESULT_COMMUNICATION_PROBLEM = 4;
    private static final int RESULT_DEVICE_NOT_FOUND = 6;
    /**
     * Normal order: START, BCU_ONLINE, START_COUNTDOWN, COUNTDOWN, GET_DATA, END. END, ERROR and
     * ERROR_DIALOG have no case of their own in handleState and fall to its default branch, which
     * shows the results.
     */
    private static final int STATE_START = 1;
    private static final int STATE_BCU_ONLINE = 2;
    private static final int STATE_START_COUNTDOWN = 3;
    private static final int STATE_COUNTDOWN = 4;
    private static final int STATE_GET_DATA = 5;
    private static final int STATE_ERROR_DIALOG = 51; // Error when running 'getStatus' cmd
    private static final int STATE_END = 6;
    private static final int STATE_ERROR = 31; // Error when scanning meters

    /**
     * Host activity, cast in onAttach; every exit from the test goes through it.
     */
    private OnInfrastructureTestingFragmentListener listener;
    /**
     * Package-private so they can be assigned from outside; both must be set before onCreateView
     * runs.
     */
    InfrastructureProvider infrastructureProvider;
    InfrastructureUpdater infrastructureUpdater;

    /**
     * Resolved from the EXTRA_ID argument in onCreateView and passed into every command intent.
     */
    private InfrastructureDraft device;

    private LinearLayout progressContent;
    private SelvomexProgressBar progressBar;
    private LinearLayout mainContent;
    private ImageView connectionTestResultIcon;
    private TextView connectionTestResultText;
    private ImageView serverTestIcon;
    private ImageView internetTestIcon;
    private ImageView metersTestIcon;
    private LinearLayout attachedMetersList;

    private int state = STATE_START;

    private CountDownTimer countDownTimer;
    /**
     * Full countdown length, kept so progress is measured against the whole 2 seconds even after a
     * resumed, shorter timer.
     */
    private long timeoutMillis;
    /**
     * Time the first command succeeded; 0 until then. It is saved across recreation so the
     * remaining countdown can be recomputed.
     */
    private long startedTimeStamp;
    /**
     * Remaining time at the last tick; 0 until the timer has ticked.
     */
    private long millisUntilFinished;

    /**
     * Stores the device id in the arguments so it survives fragment recreation.
     */
    public static InfrastructureTestingFragment newInstance(String deviceId) {
        InfrastructureTestingFragment fragment = new InfrastructureTestingFragment();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_ID, deviceId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Advances the test by one step per call; waiting states return without doing anything until
     * onActivityResult or the countdown's onFinish calls back in.
     */
    private void handleState() {
        AppLog.logInfo(TAG, "handleState - state= " + state);

        switch (state) {
            case STATE_START:
                // start the 1. transaction to get status
                runCommand(CMD_GET_SYSTEM_DATA);
                // now wait for result
                state = STATE_BCU_ONLINE;
                break;
            case STATE_BCU_ONLINE:
                // waiting for the result of the 1. transaction
                break;
            case STATE_START_COUNTDOWN:
                // Pause between the two commands; onFinish calls back here with state already set
                // to STATE_COUNTDOWN.
                startCountDown(2000L);
                // now wait for time out
                state = STATE_COUNTDOWN;
                break;
            case STATE_COUNTDOWN:
                // Hides the countdown panel before the second command starts.
                progressContent.setVisibility(View.GONE);
                // 2. transaction - get the system details
                runCommand(CMD_GET_SYSTEM_STATUS);
                // now wait for result
                state = STATE_GET_DATA;
                break;
            case STATE_GET_DATA:
                // waiting for the result of the 2. transaction
                break;
            // Final and error states draw the results from whatever infrastructureUpdater holds.
            default:
                updateViews();
                break;
        }
    }

    private void updateViews() {
        progressContent.setVisibility(View.GONE);
        mainContent.setVisibility(View.VISIBLE);

        // syncState works as a ladder: 1 or more means internet was reached, and 2 or more means
        // the server was reached as well. For example, syncState 1 with allTracking true gives a
        // green internet icon, a red server icon and an overall failure.
        int syncState = infrastructureUpdater.getSyncState();
        boolean allTracking = infrastructureUpdater.allTracking();
        boolean testOk = syncState >= 2 && allTracking;

        connectionTestResultIcon.setImageResource(testOk ? R.drawable.command_success : R.drawable.command_failed);
        connectionTestResultText.setText(testOk ? R.string.connection_ok : R.string.connection_failed);
        internetTestIcon.setImageResource(syncState >= 1 ? R.drawable.command_success : R.drawable.command_failed);
        serverTestIcon.setImageResource(syncState >= 2 ? R.drawable.command_success : R.drawable.command_failed);
        metersTestIcon.setImageResource(allTracking ? R.drawable.command_success : R.drawable.command_failed);

        populateMeters();
    }

    private void populateMeters() {
        // Clears earlier rows so a retried test does not append duplicates.
        attachedMetersList.removeAllViews();
        int i;
        // i is declared outside the loop so the padding loop below continues from the meter count;
        // i % 2 alternates row shading.
        for (i = 0; i < infrastructureUpdater.getInfrastructures().size(); i++) {
            WMBusExtendedIdentity meter = infrastructureUpdater.getInfrastructures().get(i).command;
            String status = InfrastructureFormatter.describeState(requireContext(), meter.status, meter.count);
            RepeaterLinkItemFactory.createListItem(getContext(), attachedMetersList, meter.getIdentityNumber(), status, null, i % 2 == 0);
        }
        // fill up with empty rows
        for (; i < 5; i++) {
            // Pads the list to five rows. Two meters add empty rows 2 to 4; five or more meters
            // add none.
            RepeaterLinkItemFactory.createListItem(getContext(), attachedMetersList, null, null, null, i % 2 == 0);
        }
    }

    private void runCommand(int cmdId) {
        AppLog.logInfo(TAG, "runCommand: " + cmdId);
        // A null result means cmdId has no command, so nothing is launched and only a toast is
        // shown.
        InfrastructureCommands commands = infrastructureUpdater.getOperationCommands(cmdId);
        if (commands != null) {
            Intent intent = OrderSingleActivity.createInfrastructureIntent(getContext(), device, commands.commands, commands.arguments, commands.operation);
            // The outcome returns in onActivityResult with cmdId as the request code.
            startActivityForResult(intent, cmdId);
        } else {
            AppLog.logVerbose(TAG, "Unknown command!");
            Toast.makeText(requireContext(), "Unknown command!", Toast.LENGTH_LONG).show();
        }
    }

    private void startCountDown(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
        mainContent.setVisibility(View.GONE);
        progressContent.setVisibility(View.VISIBLE);

        // Remaining time is measured from startedTimeStamp. For example, with millisUntilFinished
        // 1500 saved and 300 ms elapsed, the timer runs 1200 ms. On a first run
        // (millisUntilFinished 0) it runs 2000 minus the elapsed time. If the result is zero or
        // negative, it falls back to 1000 ms.
        long timeElapsed = startedTimeStamp > 0 ? (System.currentTimeMillis() - startedTimeStamp) : 0;
        long restTime = millisUntilFinished > 0 ? millisUntilFinished - timeElapsed : timeoutMillis - timeElapsed;
        long innerMillis = restTime > 0 ? restTime : 1000;

        // Ticks every 250 ms to update the bar.
        countDownTimer = new CountDownTimer(innerMillis, 250) {

            @Override
            public void onTick(long millisUntilFinished) {
                InfrastructureTestingFragment.this.millisUntilFinished = millisUntilFinished;
                // Progress is a percentage of the full timeout, not of the shortened timer, so a
                // resumed countdown continues mid-bar. For example, 2000 ms total with 500 ms left
                // gives 75.
                int progress = (int) ((double) (InfrastructureTestingFragment.this.timeoutMillis - millisUntilFinished) / InfrastructureTestingFragment.this.timeoutMillis * 100);
                progressBar.setProgress(progress);
            }

            @Override
            public void onFinish() {
                // State is STATE_COUNTDOWN here, so handleState launches the second command.
                progressContent.setVisibility(View.GONE);
                handleState();
            }
        }.start();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast if the host cannot receive completion and abort callbacks.
        try {
            listener = (OnInfrastructureTestingFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnInfrastructureTestingFragmentListener");
        }
    }

    /**
     * Dependencies are injected here, before onCreateView reads infrastructureProvider.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inject dependencies
        ((App) requireContext().getApplicationContext()).getAppDatabase().inject(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_infrastructure_view, menu);
    }

    /**
     * Without arguments or with an unknown device id, the view is returned unbound and handleState
     * is never called, so no command runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_infrastructure_testing, container, false);

        Bundle arguments = getArguments();
        if (arguments == null) {
            AppLog.logVerbose(TAG, "No arguments provided");
            return view;
        }

        device = infrastructureProvider.findInfrastructure(arguments.getString(EXTRA_ID));
        if (device == null) {
            AppLog.logVerbose(TAG, "unknown device id: " + arguments.getString(EXTRA_ID));
            return view;
        }

        progressContent = view.findViewById(R.id.progress_content);
        progressBar = view.findViewById(R.id.progress_bar);

        Button btnCancel = view.findViewById(R.id.cancel_button);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel on the progress panel hands the abort to the host.
                listener.onTestAborted();
            }
        });

        mainContent = view.findViewById(R.id.main_content);
        connectionTestResultIcon = view.findViewById(R.id.iv_connection_test_result);
        connectionTestResultText = view.findViewById(R.id.tv_connection_test_result);
        serverTestIcon = view.findViewById(R.id.iv_connection_test_server);
        internetTestIcon = view.findViewById(R.id.iv_connection_test_internet);
        metersTestIcon = view.findViewById(R.id.iv_connection_test_meters);
        attachedMetersList = view.findViewById(R.id.attached_meters_list);

        TextView deviceIdView = view.findViewById(R.id.text_view_device_id);
        deviceIdView.setText(device.serialNumber);

        Button btnOk = view.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The results panel's OK button reports completion to the host.
                listener.onTestCompleted();
            }
        });

        // Restores countdown progress and step after recreation; the keys match those written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            // Setup countdown
            millisUntilFinished = savedInstanceState.getLong("mMillisUntilFinished", 0);
            startedTimeStamp = savedInstanceState.getLong("mStartedTimeStamp", 0);
            state = savedInstanceState.getInt("mState", STATE_START);
            // In handleState, STATE_COUNTDOWN would launch the second command immediately. Mapping
            // it back to STATE_START_COUNTDOWN rebuilds the timer with the remaining time instead.
            if (state == STATE_COUNTDOWN) {
                // Resume the countdown with the saved remaining time.
                state = STATE_START_COUNTDOWN;
            }
        }

        // On a fresh start this launches the first command. A restored waiting state only waits
        // for the pending activity result.
        handleState();

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.logInfo(TAG, "onActivityResult: RequestCode: " + requestCode + " ResultCode: " + resultCode);
        if (requestCode == CMD_GET_SYSTEM_DATA) {
            if (resultCode == Activity.RESULT_OK) {
                AppLog.logInfo(TAG, "Test of infrastructure success");
                // Marks the start of the countdown for the remaining-time calculation in
                // startCountDown.
                startedTimeStamp = System.currentTimeMillis();
                state = STATE_START_COUNTDOWN;
                handleState();
            } else if (resultCode == RESULT_USER_ABORTED) {
                state = STATE_END;
                AppLog.logInfo(TAG, "User aborted test of infrastructure");
                listener.onTestAborted();
            } else if (resultCode == RESULT_TIMEOUT) {
                state = STATE_ERROR;
                AppLog.logDebug(TAG, "Test of infrastructure, timed out! - Could not find meters");
                if (data != null) {
                    DeviceStatus devStatus = (DeviceStatus) data.getSerializableExtra(EXTRA_ORDER_RESULT);
                    if (devStatus != null) {
                        AppLog.logInfo(TAG, "State: " + state + " timeout, GetWMBusIdentityListOrderResult: " + devStatus.toString());
                        try {
                            infrastructureUpdater.update(devStatus);
                        } catch (DataParseException ex) {
                            AppLog.logError(TAG, "Failed to create infrastructureUpdater", ex);
                            listener.onTestAborted();
                            return;
                        }
                    }
                }
                handleState();
            } else if (resultCode == RESULT_COMMUNICATION_PROBLEM) {
                state = STATE_ERROR;
                AppLog.logVerbose(TAG, "Test of infrastructure, failed! - Communication problem");
                showErrorToUser(getString(R.string.communication_error), getString(R.string.technical_problem_bcu));
            } else if (resultCode == RESULT_DEVICE_NOT_FOUND) {
                state = STATE_ERROR;
                AppLog.logVerbose(TAG, "Test of infrastructure, failed! - Device not found");
                showErrorToUser(getString(R.string.communication_error), getString(R.string.could_not_find_device));
            } else {
                state = STATE_ERROR;
                AppLog.logVerbose(TAG, "Test of infrastructure , failed! - Unknown error");
                showErrorToUser(getString(R.string.error_unknown_title), getString(R.string.error_unknown));
            }
        } else if (requestCode == CMD_GET_SYSTEM_STATUS) {
            if (resultCode == Activity.RESULT_OK) {
                // State is set to STATE_END before updating, so the handleState call below renders
                // the results.
                state = STATE_END;
                AppLog.logInfo(TAG, "Get system status, returned OK");
                if (data != null) {
                    DeviceStatus devStatus = (DeviceStatus) data.getSerializableExtra(EXTRA_ORDER_RESULT);
                    if (devStatus != null) {
                        AppLog.logInfo(TAG, "State: " + state + " GetWMBusIdentityListOrderResult: " + devStatus.toString());
                        try {
                            infrastructureUpdater.update(devStatus);
                        } catch (DataParseException ex) {
                            AppLog.logError(TAG, "Failed to create infrastructureUpdater", ex);
                            listener.onTestAborted();
                            return;
                        }
                    }
                }
                handleState();
            } else if (resultCode == RESULT_USER_ABORTED) {
                state = STATE_END;
                AppLog.logInfo(TAG, "User aborted start system connect");
                listener.onTestAborted();
            } else if (resultCode == RESULT_COMMUNICATION_PROBLEM) {
                // STATE_ERROR_DIALOG makes a dialog Cancel retry only the second command.
                state = STATE_ERROR_DIALOG;
                AppLog.logVerbose(TAG, "Get system status, failed! - Communication problem");
                showErrorToUser(getString(R.string.communication_error), getString(R.string.technical_problem_bcu));
            } else if (resultCode == RESULT_DEVICE_NOT_FOUND) {
                state = STATE_ERROR_DIALOG;
                AppLog.logVerbose(TAG, "Test of infrastructure, failed! - Device not found");
                showErrorToUser(getString(R.string.communication_error), getString(R.string.could_not_find_device));
            } else {
                state = STATE_ERROR_DIALOG;
                AppLog.logVerbose(TAG, "Get system status, failed! - Unknown error");
                showErrorToUser(getString(R.string.error_unknown_title), getString(R.string.error_unknown));
            }
        }
    }

    // OkCancelListener.
    @Override
    public void onOkClicked() {
        // Drops the gathered data before leaving the test.
        infrastructureUpdater.invalidate();
        listener.onTestAborted();
    }

    // OkCancelListener.
    @Override
    public void onCancelClicked() {
        // Chooses the retry point: after a status error, STATE_COUNTDOWN reruns only the status
        // command. After any other error, the whole test restarts from the first command.
        if (state == STATE_ERROR_DIALOG) {
            state = STATE_COUNTDOWN;
        } else {
            state = STATE_START;
        }
        handleState();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the timer so onFinish cannot touch views of a destroyed layout.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back in onCreateView.
        outState.putLong("mMillisUntilFinished", millisUntilFinished);
        outState.putLong("mStartedTimeStamp", startedTimeStamp);
        outState.putInt("mState", state);

        super.onSaveInstanceState(outState);
    }

    private void showErrorToUser(String title, String errorMessage) {
        AppLog.logInfo(TAG, "showErrorToUser: " + title + ": " + errorMessage);
        // When the fragment is detached, no dialog is shown, but the error state is already set.
        if (getActivity() != null) {
            DialogManager.showOkCancelDialog(getParentFragmentManager(), title, errorMessage, getString(R.string.retry), this);
        }
    }

    /**
     * Interface for listener.
     */
    public interface OnInfrastructureTestingFragmentListener {
        /**
         * Called from the results panel's OK button.
         */
        void onTestCompleted();

        /**
         * Called on cancel, user abort, status parse failure and dialog OK.
         */
        void onTestAborted();
    }
}
