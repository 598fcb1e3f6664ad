/*
 * Screen that reads one meter over a BCU Bluetooth connection: the activity hosts
 * SingleMeterReadingFragment and forwards back and Up presses to it as an order cancellation. The
 * fragment loads the meter from MeterRepository, creates an OrderExecutionManager in onResume, and
 * starts, pauses, resumes or stops a reading order through it, guarded by a CountDownTimer. The
 * ReadingState field is shared by button handlers, lifecycle methods and the
 * OrderExecutionListener callbacks, and every change is followed by updateUi, which shows or hides
 * buttons and texts for that state. State, meter serial number, remaining timeout and flags go
 * through the saved instance Bundle so a recreated fragment can pick the order up again.
 */
package com.selvomex.readyapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.selvomex.androidutils.reader.ConnectDeviceType;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.error.AuthException;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.MtuHelper;
import com.selvomex.readyapp.orderexecution.OrderExecutionManager;
import com.selvomex.readyapp.orderexecution.OrderExecutionSession;
import com.selvomex.readyapp.orderexecution.OrderExecutionListener;
import com.selvomex.readyapp.orderexecution.OrderMeter;

import java.sql.SQLException;

import javax.inject.Inject;

import app.util.AppLog;

/**
 * Thin host activity; the reading logic and all order state live in the nested fragment found in
 * its layout.
 */
public class SingleMeterReadingActivity extends BaseActivity {
    /**
     * Looked up after setContentView inflates the layout; may be null, so every use is
     * null-checked.
     */
    private SingleMeterReadingFragment fragment;

    /**
     * The order is stopped before super.onBackPressed finishes the activity, so a running reading
     * does not outlive the screen.
     */
    @Override
    public void onBackPressed() {
        if (fragment != null)
            fragment.cancelOrder();

        super.onBackPressed();
    }

    /**
     * Dependency injection runs before super.onCreate so injected members are set before any
     * lifecycle work that follows.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ((App) getApplicationContext()).getAppDatabase().inject(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meter_reading);

        // Works only because the fragment is declared in activity_meter_reading; findFragmentById
        // returns null if the id is not there.
        fragment = (SingleMeterReadingFragment) getSupportFragmentManager().findFragmentById(R.id.meter_reading_fragment);
    }

    /**
     * Only the Home item gets extra handling; every item, Home included, still reaches
     * super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                if (fragment != null)
                    fragment.cancelOrder();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Drives one meter reading: ConnectionCheck until the BCU is ready, then NotStarted,
     * ReadingInProgress, ReadingPaused and finally ReadingFinished or ReadingFailed, with
     * BluetoothConnectionLost when the link drops.
     */
    public static class SingleMeterReadingFragment extends Fragment {
        @Inject
        com.selvomex.readyapp.cache.MeterRepository meterRepository;
        @Inject
        com.selvomex.androidutils.reader.ReaderManager deviceManager;
        @Inject
        com.selvomex.readyapp.security.LoginManager securityPolicy;
        /**
         * Resolved once in onCreate from the intent or the restored Bundle; may be null, which
         * onCreateView shows as not available.
         */
        private com.selvomex.readyapp.cache.CachedMeter meter;
        /**
         * Created lazily in onResume and kept across pause and resume; released only in onDestroy.
         */
        private OrderExecutionManager orderExecutionManager;
        private ViewGroup rootView;
        private TextView headlineView;
        private TextView subHeadlineView;
        private Button continueButton;
        private LinearLayout progressDetailsBlock;
        private ProgressBar progressBar;
        private Button cancelButton;
        private Button connectBluetoothButton;
        private Button startButton;
        private Button finishButton;
        private Button showResultButton;
        private CheckBox useC2Checkbox;

        /**
         * Single live countdown; startTimeout cancels any earlier one, and pause, cancel and order
         * stop set it back to null.
         */
        private CountDownTimer timer;
        /**
         * Starts as ConnectionCheck so the first onResume checks the BCU link before offering to
         * start.
         */
        private ReadingState state = ReadingState.ConnectionCheck;
        /**
         * Milliseconds left on the last countdown tick; 0 means no partial timeout to continue, so
         * startOrder uses the full 150000 ms.
         */
        private long remainingTime = 0;
        /**
         * Set only when onCreate restores from a Bundle, and cleared by onResume once it restarts
         * the order.
         */
        public boolean stateRestored;
        public boolean automaticMode;
        private boolean allowStockMeterReading = false;

        /**
         * Restarts the countdown from the last tick before asking the manager to resume.
         * AppException moves to BluetoothConnectionLost; UnsupportedException falls back to
         * startOrder, which itself refreshes the UI, so updateUi then runs twice.
         */
        private void resumeOrder() {
            startTimeout(remainingTime);

            try {
                orderExecutionManager.resumeOrder();
                state = ReadingState.ReadingInProgress;
            } catch (com.selvomex.readyapp.error.AppException e) {
                state = ReadingState.BluetoothConnectionLost;
            } catch (com.selvomex.readyapp.error.UnsupportedException e) {
                startOrder();
            }

            updateUi();
        }

        /**
         * Progress is reset to 0, then the countdown uses remainingTime when positive, otherwise
         * 150000 ms; with remainingTime 90000 the timer runs 90 s and the first tick shows about
         * 40 percent.
         */
        private void startOrder() {
            progressBar.setProgress(0);
            if (remainingTime > 0)
                startTimeout(remainingTime);
            else
                startTimeout(150000);

            try {
                // C2 reading is on when the policy allows any reading and the screen runs in
                // automatic mode, or when the user ticked the checkbox, whatever the policy.
                boolean c2Enabled = ((securityPolicy.isAnyReadingEnabled() && automaticMode) || useC2Checkbox.isChecked());
                orderExecutionManager.startOrderForMeter(meter, c2Enabled);
                // Reached only if startOrderForMeter did not throw; on AuthException,
                // ResponseException or SQLException the state stays as it was, and the countdown
                // started above keeps running.
                state = ReadingState.ReadingInProgress;
            } catch (AuthException e) {
                Toast.makeText(getActivity(), "You already have an order in progress", Toast.LENGTH_LONG).show();
            } catch (com.selvomex.readyapp.error.ResponseException e) {
                // Ignore
            } catch (com.selvomex.readyapp.error.AppException e) {
                state = ReadingState.BluetoothConnectionLost;
            } catch (SQLException e) {
                AppLog.logError("SingleMeterReadingActivity", "Error starting reading of meter", e);
            }

            updateUi();
        }

        /**
         * Stops any running order before reporting RESULT_OK, so the caller gets control back with
         * nothing left executing.
         */
        private void finishAndReturn() {
            cancelOrder();
            getActivity().setResult(RESULT_OK);
            getActivity().finish();
        }

        /**
         * Posts the update to the UI thread so state changes from any thread can refresh views;
         * does nothing once the fragment is detached and getActivity returns null.
         */
        private void updateUi() {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (state) {
                            // ConnectionCheck and BluetoothConnectionLost share one layout: only
                            // cancel and connect are offered.
                            case ConnectionCheck:
                            case BluetoothConnectionLost:
                                cancelButton.setVisibility(View.VISIBLE);
                                connectBluetoothButton.setVisibility(View.VISIBLE);
                                continueButton.setVisibility(View.GONE);
                                startButton.setVisibility(View.GONE);
                                finishButton.setVisibility(View.GONE);
                                useC2Checkbox.setVisibility(View.GONE);
                                showResultButton.setVisibility(View.GONE);
                                headlineView.setText(R.string.connect_to_bcu_before_reading_meter);
                                progressDetailsBlock.setVisibility(View.GONE);
                                break;
                            // The C2 checkbox is shown here only when the policy allows it;
                            // otherwise it keeps whatever visibility it had.
                            case NotStarted:
                                cancelButton.setVisibility(View.GONE);
                                connectBluetoothButton.setVisibility(View.GONE);
                                continueButton.setVisibility(View.GONE);
                                startButton.setVisibility(View.VISIBLE);
                                startButton.setText(R.string.start);
                                finishButton.setVisibility(View.GONE);
                                showResultButton.setVisibility(View.GONE);
                                if (securityPolicy.isAnyReadingEnabled())
                                    useC2Checkbox.setVisibility(View.VISIBLE);
                                headlineView.setText(R.string.reading_meter_can_take_a_few_minutes);
                                progressDetailsBlock.setVisibility(View.GONE);
                                break;
                            case ReadingPaused:
                                cancelButton.setVisibility(View.VISIBLE);
                                connectBluetoothButton.setVisibility(View.GONE);
                                continueButton.setVisibility(View.VISIBLE);
                                startButton.setVisibility(View.GONE);
                                finishButton.setVisibility(View.GONE);
                                showResultButton.setVisibility(View.GONE);
                                useC2Checkbox.setVisibility(View.GONE);
                                headlineView.setText(R.string.meter_reading_paused);
                                subHeadlineView.setVisibility(View.VISIBLE);
                                progressDetailsBlock.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.VISIBLE);
                                break;
                            case ReadingInProgress:
                                cancelButton.setVisibility(View.GONE);
                                connectBluetoothButton.setVisibility(View.GONE);
                                continueButton.setVisibility(View.GONE);
                                startButton.setVisibility(View.GONE);
                                finishButton.setVisibility(View.VISIBLE);
                                showResultButton.setVisibility(View.GONE);
                                useC2Checkbox.setVisibility(View.GONE);
                                headlineView.setText(R.string.please_wait);
                                subHeadlineView.setVisibility(View.VISIBLE);
                                progressDetailsBlock.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.VISIBLE);
                                break;
                            // Progress is forced to 100 because the countdown was cancelled before
                            // it could reach the end.
                            case ReadingFinished:
                                cancelButton.setVisibility(View.GONE);
                                connectBluetoothButton.setVisibility(View.GONE);
                                continueButton.setVisibility(View.GONE);
                                startButton.setVisibility(View.GONE);
                                finishButton.setVisibility(View.GONE);
                                showResultButton.setVisibility(View.VISIBLE);
                                useC2Checkbox.setVisibility(View.GONE);
                                headlineView.setText(R.string.reading_meter_completed);
                                subHeadlineView.setVisibility(View.GONE);
                                progressDetailsBlock.setVisibility(View.VISIBLE);
                                progressBar.setProgress(100);
                                progressBar.setVisibility(View.VISIBLE);
                                break;
                            // The start button doubles as retry; the sub headline keeps the
                            // failure text set in onOrderStopped.
                            case ReadingFailed:
                                cancelButton.setVisibility(View.GONE);
                                connectBluetoothButton.setVisibility(View.GONE);
                                continueButton.setVisibility(View.GONE);
                                startButton.setVisibility(View.VISIBLE);
                                startButton.setText(R.string.retry);
                                finishButton.setVisibility(View.GONE);
                                showResultButton.setVisibility(View.GONE);
                                useC2Checkbox.setVisibility(View.GONE);
                                headlineView.setText(R.string.meter_reading_failed);
                                subHeadlineView.setVisibility(View.VISIBLE);
                                progressDetailsBlock.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                break;
                        }
                    }
                });
            }
        }

        /**
         * State is not changed here. It changes when the listener reports the update
         * (onOrderPaused sets ReadingPaused). remainingTime keeps the last tick so that
         * resumeOrder can continue from it.
         */
        public void pauseOrder() {
            // Null check covers a pause requested before onResume created the manager.
            if (orderExecutionManager != null)
                orderExecutionManager.pauseOrder();

            // Cancelling without clearing remainingTime keeps the last tick value for resumeOrder.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            updateUi();
        }

        /**
         * Shared by back and Up presses, the timeout and finishAndReturn. Only asks the manager to
         * stop and clears the timer; the state itself changes when the listener reports the stop.
         */
        public void cancelOrder() {
            if (orderExecutionManager != null)
                orderExecutionManager.stopOrder();

            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            updateUi();
        }

        /**
         * Stop comes before release so no order stays active on a released manager.
         */
        @Override
        public void onDestroy() {
            if (orderExecutionManager != null) {
                orderExecutionManager.stopOrder();
                orderExecutionManager.release();
            }

            if (timer != null)
                timer.cancel();

            super.onDestroy();
        }

        /**
         * Detaching here means the listener is attached only between onResume and onPause.
         */
        @Override
        public void onPause() {
            if (orderExecutionManager != null)
                orderExecutionManager.removeListener(orderListener);

            super.onPause();
        }

        @Override
        public void onResume() {
            // The manager is built only on the first resume; later resumes reuse it.
            if (orderExecutionManager == null) {
                // Without a context no manager can be built, so the activity is closed instead of
                // showing a screen that cannot read.
                if (getContext() == null) {
                    AppLog.logVerbose("SingleMeterReadingActivity", "Failed to get context");

                    if (getActivity() != null)
                        getActivity().finish();

                    return;
                }

                orderExecutionManager = new OrderExecutionManager(getContext().getApplicationContext());

                // A RuntimeException from initialize also closes the activity, and the return
                // skips adding the listener to a manager that failed to set up.
                try {
                    orderExecutionManager.initialize();
                } catch (RuntimeException e) {
                    AppLog.logErrorWithThrowable("SingleMeterReadingActivity", "Failed to init OrderExecutionManager", e);

                    if (getActivity() != null)
                        getActivity().finish();

                    return;
                }
            }

            orderExecutionManager.addListener(orderListener);

            // Entering from ConnectionCheck or BluetoothConnectionLost with the BCU ready moves to
            // NotStarted; automatic mode starts at once with a fresh full timeout.
            if (state == ReadingState.ConnectionCheck || state == ReadingState.BluetoothConnectionLost) {
                if (deviceManager.isTypeReady(ConnectDeviceType.BCU)) {
                    state = ReadingState.NotStarted;
                    if (automaticMode) {
                        remainingTime = 0;
                        startOrder();
                    }
                }
            } else if (orderExecutionManager != null && (state == ReadingState.ReadingInProgress && stateRestored)) {
                stateRestored = false;
                startOrder();
            }

            updateUi();
            super.onResume();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            ((App) getContext().getApplicationContext()).getAppDatabase().inject(this);

            if (savedInstanceState != null) {
                // The state is stored as its ordinal, so the order of ReadingState constants must
                // stay fixed for saved Bundles to map back to the same states.
                state = SingleMeterReadingFragment.ReadingState.values()[savedInstanceState.getInt("State")];
                String meterId = savedInstanceState.getString("MeterId");
                remainingTime = savedInstanceState.getLong("RemainingTime");
                automaticMode = savedInstanceState.getBoolean("automatic_mode");
                allowStockMeterReading = savedInstanceState.getBoolean("allow_stock_meter_reading", false);
                // stateRestored is set only on this path, which is what lets onResume restart an
                // order that was in progress.
                meter = meterRepository.findMeter(meterId, allowStockMeterReading);
                stateRestored = true;
            } else {
                // First creation reads meter id, automatic mode and stock meter flag from the
                // hosting activity's intent; both flags default to false.
                Intent startIntent = getActivity().getIntent();
                String meterId = startIntent.getStringExtra("meter_id");
                automaticMode = startIntent.getBooleanExtra("automatic_mode", false);
                allowStockMeterReading = startIntent.getBooleanExtra("allow_stock_meter_reading", false);
                meter = meterRepository.findMeter(meterId, allowStockMeterReading);
            }
        }

        @Override
        public void onSaveInstanceState(Bundle savedInstanceState) {
            super.onSaveInstanceState(savedInstanceState);

            // Keys here must match those read in onCreate; MeterId is written only when a meter
            // was found.
            savedInstanceState.putInt("State", state.ordinal());
            if (meter != null)
                savedInstanceState.putString("MeterId", meter.serialNumber);
            savedInstanceState.putLong("RemainingTime", remainingTime);
            savedInstanceState.putBoolean("automatic_mode", automaticMode);
            savedInstanceState.putBoolean("allow_stock_meter_reading", allowStockMeterReading);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Every view field is bound here, and updateUi relies on them being set; a state
            // change before this point would touch null fields.
            rootView = (ViewGroup) inflater.inflate(R.layout.fragment_meter_reading, container, false);
            headlineView = rootView.findViewById(R.id.headline);
            subHeadlineView = rootView.findViewById(R.id.sub_headline);
            progressDetailsBlock = rootView.findViewById(R.id.progress_details_block);
            progressBar = rootView.findViewById(R.id.progressbar);

            continueButton = rootView.findViewById(R.id.btn_continue_reading);
            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resumeOrder();
                }
            });

            // Stops and closes without setting RESULT_OK, unlike finishAndReturn.
            cancelButton = rootView.findViewById(R.id.btn_cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (orderExecutionManager != null)
                        orderExecutionManager.stopOrder();

                    getActivity().finish();
                }
            });

            // Opens the device list for a BCU; the result comes back through onActivityResult.
            connectBluetoothButton = rootView.findViewById(R.id.btn_connect_to_bluetooth_device);
            connectBluetoothButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent startScanIntent = new Intent(getActivity(), DeviceListActivity.class);
                    startScanIntent.putExtra("ConnectDeviceType", "BCU");
                    startScanIntent.putExtra("requestCode", 9864);
                    startActivityForResult(startScanIntent, 9864);
                }
            });

            // Clearing remainingTime first makes a start or retry use the full 150000 ms timeout,
            // not a leftover from an earlier run.
            startButton = rootView.findViewById(R.id.btn_start_reading);
            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    remainingTime = 0;
                    startOrder();
                }
            });

            // Calls pauseOrder; the screen shows ReadingPaused once the listener reports the
            // pause.
            finishButton = rootView.findViewById(R.id.btn_finish_reading);
            finishButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pauseOrder();
                }
            });

            showResultButton = rootView.findViewById(R.id.btn_show_result);
            showResultButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finishAndReturn();
                }
            });

            useC2Checkbox = rootView.findViewById(R.id.checkbox_use_c2_reading);

            // Same policy check as the NotStarted branch of updateUi, so the checkbox is visible
            // before the first refresh too.
            if (securityPolicy.isAnyReadingEnabled())
            {
                useC2Checkbox.setVisibility(View.VISIBLE);
            }

            String notAvailable = getResources().getString(R.string.not_available);

            // Serial number and first address fall back to the not available text; the second
            // address line is hidden instead when missing.
            if (meter != null && !com.selvomex.readyapp.util.TextUtils2.isNullOrBlank(meter.serialNumber)) {
                ((TextView) rootView.findViewById(R.id.meter_serialnumber)).setText(meter.serialNumber);
            } else {
                ((TextView) rootView.findViewById(R.id.meter_serialnumber)).setText(notAvailable);
            }

            if (meter != null && !com.selvomex.readyapp.util.TextUtils2.isNullOrBlank(meter.address)) {
                ((TextView) rootView.findViewById(R.id.meter_address)).setText(meter.address);
            } else {
                ((TextView) rootView.findViewById(R.id.meter_address)).setText(notAvailable);
            }

            if (meter != null && !com.selvomex.readyapp.util.TextUtils2.isNullOrBlank(meter.address2)) {
                ((TextView) rootView.findViewById(R.id.meter_address2)).setText(meter.address2);
            } else {
                rootView.findViewById(R.id.meter_address2).setVisibility(View.GONE);
            }

            return rootView;
        }

        /**
         * Request and result codes are not checked; only whether the BCU is now ready. Only
         * ConnectionCheck moves on here, and onResume, which also runs on return, covers
         * BluetoothConnectionLost.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (deviceManager.isTypeReady(ConnectDeviceType.BCU) && state == ReadingState.ConnectionCheck) {
                state = ReadingState.NotStarted;
                if (automaticMode) {
                    remainingTime = 0;
                    startOrder();
                }
            }

            updateUi();
        }

        /**
         * Doubles as the progress driver: each one-second tick stores the remaining time and moves
         * the bar.
         */
        private void startTimeout(long timeoutMillis) {
            if (timer != null)
                timer.cancel();

            AppLog.logDebug("SingleMeterReadingActivity", "Starting initialization timeout: " + timeoutMillis + " ms");

            timer = new CountDownTimer(timeoutMillis, 1000) {
                @Override
                public void onFinish() {
                    AppLog.logDebug("SingleMeterReadingActivity", "Initialization timeout, aborting order execution");

                    // Clearing remainingTime makes the next start use the full timeout rather than
                    // a near-zero leftover.
                    remainingTime = 0;
                    cancelOrder();
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    remainingTime = millisUntilFinished;
                    // Progress is always measured against 150000 ms, even for a shorter timeout;
                    // 75000 ms left gives 100 - 50 = 50 percent, and a 90000 ms timeout begins at
                    // 40.
                    progressBar.setProgress((int) (100 - ((double) millisUntilFinished / 150000) * 100));
                }
            }.start();
        }
        /**
         * Persisted by ordinal in onSaveInstanceState, so adding or moving constants changes what
         * saved Bundles restore to.
         */
        enum ReadingState {
            NotStarted,
            ReadingPaused,
            ReadingInProgress,
            ReadingFinished,
            ReadingFailed,
            BluetoothConnectionLost,
            ConnectionCheck,
        }

        /**
         * Translates manager events into ReadingState; the per-meter and progress callbacks do
         * nothing, and the state callbacks refresh the UI only when the state really changes.
         */
        private OrderExecutionListener orderListener = new OrderExecutionListener() {
            @Override
            public void onConnectionRestored(OrderExecutionSession session) {
            }

            @Override
            public void onMeterReadStarted(String meterId) {
            }

            @Override
            public void onMeterRead(OrderMeter orderMeter) {
            }

            @Override
            public void onMeterFailed(OrderMeter orderMeter) {
            }

            @Override
            public void onMeterReadEnded(String meterId) {
            }

            @Override
            public void onProgress(int telegramCount, int orderMeterFrameCount, int waitingFullFrameCount) {
            }

            // Confirms ReadingInProgress even if startOrder did not set it, for example after a
            // caught exception.
            @Override
            public void onOrderStarted(OrderExecutionSession session) {
                if (state != ReadingState.ReadingInProgress) {
                    state = ReadingState.ReadingInProgress;
                    updateUi();
                }
            }

            @Override
            public void onOrderStopped(OrderExecutionSession session) {
                // Logged before the guard so repeated stop notifications still show up in the log.
                AppLog.logInfo("SingleMeterReadingActivity", "onOrderExecutionRequestFinished: mState=" + state);

                // Only the first notification after a request ends is handled
                if (state == ReadingState.ReadingFinished || state == ReadingState.ReadingFailed)
                    return;

                // Stopping ends the countdown for good, so remainingTime is cleared and the next
                // start gets the full timeout.
                if (timer != null) {
                    remainingTime = 0;
                    timer.cancel();
                    timer = null;
                }

                // A single successful read counts as finished; zero reads means failed, whatever
                // the failures were.
                state = (session.getReadCount() > 0) ? ReadingState.ReadingFinished : ReadingState.ReadingFailed;

                if (state == ReadingState.ReadingFailed) {
                    try {
                        // Failure detail is shown only with exactly one failed meter, looked up by
                        // this screen's serial number; more failures are just logged.
                        if (session.getFailedMeterIds().size() == 1) {
                            String meterId = meter.serialNumber;
                            Exception failure = session.getMeter(meterId).getFailure();

                            // Invalid argument means a configuration problem, a message exception
                            // is turned into text by MtuHelper, and anything else is treated as a
                            // range problem.
                            if (failure instanceof com.selvomex.readyapp.error.InvalidArgumentException) {
                                subHeadlineView.setText(R.string.invalid_mtu_configuration);
                            } else if (failure instanceof com.selvomex.readyapp.error.MessageException) {
                                subHeadlineView.setText(MtuHelper.getErrorMessage(getContext(), failure.getMessage()));
                            } else {
                                subHeadlineView.setText(R.string.make_sure_you_are_in_range_of_meter);
                            }
                        } else {
                            AppLog.logInfo("SingleMeterReadingActivity", "More than one failed meter!");
                        }
                    } catch (Exception e) {
                        AppLog.logTrace("SingleMeterReadingActivity", "Failed to get failure exception");
                    }
                }

                updateUi();

                // In automatic mode a successful read closes the screen with RESULT_OK; a failure
                // stays on screen so the user can retry.
                if (automaticMode && state == ReadingState.ReadingFinished)
                    finishAndReturn();
            }

            // This is where pauseOrder's request becomes ReadingPaused, which shows the continue
            // and cancel buttons.
            @Override
            public void onOrderPaused(OrderExecutionSession session) {
                if (state != ReadingState.ReadingPaused) {
                    state = ReadingState.ReadingPaused;
                    updateUi();
                }
            }

            // Moving to BluetoothConnectionLost brings back the connect button; onResume or
            // onActivityResult then wait for the BCU again.
            @Override
            public void onConnectionLost(OrderExecutionSession session) {
                if (state != ReadingState.BluetoothConnectionLost) {
                    state = ReadingState.BluetoothConnectionLost;
                    updateUi();
                }
            }

            // Confirms ReadingInProgress after a resume, matching what resumeOrder set when
            // resumeOrder did not throw.
            @Override
            public void onOrderResumed(OrderExecutionSession session) {
                if (state != ReadingState.ReadingInProgress) {
                    state = ReadingState.ReadingInProgress;
                    updateUi();
                }
            }
        };
    }
}
