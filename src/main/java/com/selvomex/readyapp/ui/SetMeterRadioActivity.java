/*
 * Switches a meter's radio on or off over a BTO reader. The host activity only injects
 * dependencies and sets the layout that holds the nested fragment. The fragment records the
 * requested SwitchState and progress counts and asks ReaderManager whether the reader is ready. If
 * it is, the fragment starts the switch through SetMeterRadioManager; if not, it first opens
 * DeviceListActivity and resumes the switch in onActivityResult. SetMeterRadioManager holds the
 * current state and error, and its listener callbacks drive updateState and updateProgress, which
 * set the headline, progress bar and button visibility for each SetMeterRadioState.
 */
package com.selvomex.readyapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.util.AppLog;

import com.selvomex.androidutils.reader.ConnectDeviceType;
import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.meter2.MeterListener;
import com.selvomex.readyapp.meter2.ProgressCounter;
import com.selvomex.readyapp.meter2.SetMeterRadioError;
import com.selvomex.readyapp.meter2.SetMeterRadioManager;
import com.selvomex.readyapp.meter2.SetMeterRadioState;
import com.selvomex.readyapp.meter2.SwitchState;

public class SetMeterRadioActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injection runs before super.onCreate, so injected members are set before the base
        // onCreate runs and before saved fragments are restored.
        App app = (App) getApplicationContext();
        app.getAppDatabase().inject(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_set_meter_radio);
        SetMeterRadioFragment radioFragment = (SetMeterRadioFragment) getSupportFragmentManager().findFragmentById(R.id.set_meter_radio_fragment);
    }

    /**
     * Holds the whole switch flow; the enclosing activity does nothing with it after
     * setContentView.
     */
    public static class SetMeterRadioFragment extends Fragment {

        /**
         * Matches the DeviceListActivity result in onActivityResult against the request made in
         * openDeviceList.
         */
        private static final int DEVICE_SELECTION_REQUEST = 9864;
        /**
         * Used without a null check by both button handlers and by onActivityResult.
         */
        protected ReaderManager deviceChecker;
        /**
         * The last counts reported through onProgressUpdate; they are saved in
         * onSaveInstanceState, so a recreated view can redraw the bar.
         */
        private int progressCompleted = 0;
        private int progressTotal = 0;
        /**
         * Always BTO here: onActivityResult checks ConnectDeviceType.BTO directly, and
         * openDeviceList passes the text "BTO".
         */
        private ConnectDeviceType deviceType = ConnectDeviceType.BTO;
        /**
         * Stays null until a button is tapped, and is saved only when set; showCompleteState
         * treats any value other than ON, null included, as a deactivation.
         */
        private SwitchState requestedState = null;
        private ProgressBar progressBar;
        private Button activateButton;
        private Button deactivateButton;
        private Button cancelButton;
        private Button completeButton;
        private TextView headlineView;

        /**
         * Each callback returns early when isAdded() is false. Otherwise it posts its work to the main
         * looper, because views may only be changed on the UI thread.
         */
        private MeterListener meterListener = new MeterListener() {
            @Override
            public void onError(SetMeterRadioError error) {
                if (!isAdded()) {
                    return;
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The message shown comes from meterRadioManager.getError(), not from the
                        // error argument, because updateState reads it from the manager.
                        updateState(SetMeterRadioState.Error);
                    }
                });
            }

            @Override
            public void onDeactivateComplete() {
                if (!isAdded()) {
                    return;
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Deactivation ends in Complete, not Error, just as activation does.
                        updateState(SetMeterRadioState.Complete);
                    }
                });
            }

            @Override
            public void onActivateComplete() {
                if (!isAdded()) {
                    return;
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        updateState(SetMeterRadioState.Complete);
                    }
                });
            }

            @Override
            public void onProgressUpdate(final ProgressCounter progress) {
                if (!isAdded()) {
                    return;
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The fields are written on the main thread, together with the bar, so
                        // onSaveInstanceState saves the same counts the bar shows.
                        progressCompleted = progress.count;
                        progressTotal = progress.max;
                        updateProgress(progressCompleted, progressTotal);
                    }
                });
                // This log line runs on the calling thread, usually before the posted update.
                AppLog.logInfo("SetMeterRadioFragment", "onProgressUpdate Listener");
            }

            @Override
            public void onConnect() {
                AppLog.logInfo("SetMeterRadioFragment", "onMeterConnected Listener");
            }
        };

        @Override
        public void onDestroy() {
            super.onDestroy();
            // The reset happens only when the activity is finishing; a destroy caused by a
            // configuration change leaves the operation running for the recreated fragment to pick
            // up.
            if (meterRadioManager != null && getActivity() != null && getActivity().isFinishing()){
                meterRadioManager.reset();
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            // This removes the same listener instance that onResume adds, so the two calls must stay
            // paired.
            meterRadioManager.removeListener(meterListener);
        }

        @Override
        public void onResume() {
            super.onResume();
            meterRadioManager.addListener(meterListener);
        }

        /**
         * Set by inject. onPause, onResume and onCreateView use it without a null check.
         */
        SetMeterRadioManager meterRadioManager;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            App app = (App) getContext().getApplicationContext();
            app.getAppDatabase().inject(this);

            // A fresh start resets the manager so that an earlier operation's state does not show;
            // a restore reuses the saved values instead.
            if (savedInstanceState == null) {
                if (meterRadioManager != null) {
                    meterRadioManager.reset();
                }
            } else {
                // If no state was saved under this key, getInt returns 0, and that code is passed
                // to SwitchState.fromCode.
                requestedState = SwitchState.fromCode(savedInstanceState.getInt("REQUESTED_METER_RADIO_STATE"));
                progressCompleted = savedInstanceState.getInt("PROGRESS_COMPLETED");
                progressTotal = savedInstanceState.getInt("PROGRESS_TOTAL");
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            if (requestedState != null) {
                // Stored as the int from convert and read back in onCreate with
                // SwitchState.fromCode.
                outState.putInt("REQUESTED_METER_RADIO_STATE", requestedState.convert());
            }
            outState.putInt("PROGRESS_COMPLETED", progressCompleted);
            outState.putInt("PROGRESS_TOTAL", progressTotal);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.fragment_set_meter_radio, container, false);

            headlineView = rootView.findViewById(R.id.set_meter_radio_headline);

            activateButton = rootView.findViewById(R.id.btn_start_activate_radio);
            activateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // requestedState is set before the readiness check so that onActivityResult
                    // knows which switch to start once a reader has been chosen.
                    requestedState = SwitchState.ON;
                    if (deviceChecker.isTypeReady(deviceType)) {
                        // While the manager is loading meters, the tap only shows a toast;
                        // requestedState stays set, and the user taps again later.
                        if (meterRadioManager.isLoadingMeters()) {
                            Toast.makeText(getActivity(), R.string.loading_meters_try_again, Toast.LENGTH_LONG).show();
                        } else {
                            startActivation();
                        }
                    } else {
                        openDeviceList();
                    }
                }
            });

            deactivateButton = rootView.findViewById(R.id.btn_start_deactivate_radio);
            deactivateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestedState = SwitchState.OFF;
                    if (deviceChecker.isTypeReady(deviceType)) {
                        if (meterRadioManager.isLoadingMeters()) {
                            Toast.makeText(getActivity(), R.string.loading_meters_try_again, Toast.LENGTH_LONG).show();
                        } else {
                            startDeactivation();
                        }
                    } else {
                        openDeviceList();
                    }
                }
            });

            cancelButton = rootView.findViewById(R.id.btn_cancel_set_radio);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The Canceled error and the Error state are set after reset, and the screen
                    // is then drawn from the manager's state, which shows the canceled message.
                    if (meterRadioManager != null) {
                        meterRadioManager.reset();
                        meterRadioManager.setError(SetMeterRadioError.Canceled);
                        meterRadioManager.setError(SetMeterRadioError.Canceled);
                        meterRadioManager.setState(SetMeterRadioState.Error);
                        updateState(meterRadioManager.getState());
                    }
                }
            });

            completeButton = rootView.findViewById(R.id.btn_complete_set_radio);
            completeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeActivity();
                }
            });

            progressBar = rootView.findViewById(R.id.progressBar);
            // progressTotal is above 0 only after a progress update or a restore, so a fresh view
            // never gets setMax(0) here.
            if (progressTotal > 0) {
                updateProgress(progressCompleted, progressTotal);
            }

            // The view is drawn from the manager's state, not a local one, so a recreated view
            // shows an operation still in progress or already finished.
            updateState(meterRadioManager.getState());
            return rootView;
        }

        /**
         * The parameters shadow the fields of the same name; for example, count 3 and max 10 fill
         * the bar to 30%.
         */
        private void updateProgress(int progressCompleted, int progressTotal) {
            progressBar.setMax(progressTotal);
            progressBar.setProgress(progressCompleted);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // resultCode is not checked: after the device list closes, the switch goes ahead
            // whenever the BTO reader is ready and a button had been tapped.
            if (requestCode == DEVICE_SELECTION_REQUEST && deviceChecker.isTypeReady(ConnectDeviceType.BTO) && requestedState != null) {
                if (meterRadioManager.isLoadingMeters()) {
                    Toast.makeText(getActivity(), R.string.loading_meters_try_again, Toast.LENGTH_LONG).show();
                } else {
                    if (requestedState == SwitchState.ON) {
                        startActivation();
                    } else {
                        startDeactivation();
                    }
                }
            }
        }

        /**
         * The screen changes to Activating before the manager is called, so any callback that
         * follows draws over it.
         */
        private void startActivation() {
            updateState(SetMeterRadioState.Activating);
            meterRadioManager.setTargetRadioState(requestedState);
        }

        /**
         * Same order as startActivation; requestedState is OFF here because the deactivate button
         * set it.
         */
        private void startDeactivation() {
            updateState(SetMeterRadioState.Deactivating);
            meterRadioManager.setTargetRadioState(requestedState);
        }

        /**
         * A SetMeterRadioState not named below leaves the views unchanged.
         */
        private void updateState(SetMeterRadioState state) {
            switch (state) {
                case NotStarted:
                    showNotStartedState();
                    break;
                case Activating:
                    showActivatingState();
                    break;
                case Deactivating:
                    showDeactivatingState();
                    break;
                case Complete:
                    showCompleteState();
                    break;
                case Error:
                    showErrorState(meterRadioManager.getError());
                    break;
            }
        }

        /**
         * completeButton is not touched here or in the two running states, so its visibility comes
         * from the layout or from an earlier Complete or Error screen.
         */
        private void showNotStartedState() {
            headlineView.setText(R.string.place_optical_head_on_meter);
            progressBar.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            activateButton.setVisibility(View.VISIBLE);
            deactivateButton.setVisibility(View.VISIBLE);
        }

        private void showActivatingState() {
            headlineView.setText(R.string.activating_meter_radio);
            progressBar.setVisibility(View.VISIBLE);
            activateButton.setVisibility(View.GONE);
            deactivateButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
        }

        private void showDeactivatingState() {
            headlineView.setText(R.string.deactivating_meter_radio);
            progressBar.setVisibility(View.VISIBLE);
            activateButton.setVisibility(View.GONE);
            deactivateButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
        }

        private void showCompleteState() {
            // For example, requestedState ON shows the activated text, and OFF or null shows the
            // deactivated text.
            headlineView.setText(getString(requestedState == SwitchState.ON ? R.string.meter_radio_activated : R.string.meter_radio_deactivated));
            activateButton.setVisibility(View.GONE);
            deactivateButton.setVisibility(View.GONE);
            // The bar stays visible so that the final count, such as 10 of 10, remains on screen.
            progressBar.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);
            completeButton.setVisibility(View.VISIBLE);
        }

        private void showErrorState(SetMeterRadioError error) {
            headlineView.setText(errorMessage(error));
            progressBar.setVisibility(View.GONE);
            activateButton.setVisibility(View.GONE);
            deactivateButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            completeButton.setVisibility(View.VISIBLE);
        }

        /**
         * A null error, or one not listed below, falls through to the unknown-error text.
         */
        private String errorMessage(SetMeterRadioError error) {

            if (error != null) {
                switch (error) {
                    case CommunicationProblem:
                        return getString(R.string.meter_communication_problem);
                    case CommunicationConnectionLost:
                        return getString(R.string.connection_problem_dialog_title);
                    case TechnicalProblem:
                        return getString(R.string.technical_problem_optical);
                    case SetupLoopNotSupported:
                        return getString(R.string.setup_mode_not_supported);
                    case UnsupportedMeterType:
                        return getString(R.string.unsupported_meter_type);
                    case MeterNotInDatabase:
                        return getString(R.string.invalid_meter_number);
                    case Canceled:
                        return getString(R.string.canceled);
                }
            }

            return getString(R.string.error_unknown_title);
        }

        private void openDeviceList() {
            Intent intent = new Intent(getActivity(), DeviceListActivity.class);
            // The text "BTO" matches the fixed deviceType that onActivityResult checks.
            intent.putExtra("ConnectDeviceType", "BTO");
            intent.putExtra("requestCode", DEVICE_SELECTION_REQUEST);
            startActivityForResult(intent, DEVICE_SELECTION_REQUEST);
        }

        private void closeActivity() {
            getActivity().finish();
        }

    }
}
