/*
 * Runs the check that finds out whether the meter is in AMI or AMR mode and shows its progress.
 * onResume checks the reader connection and registers callbacks on the update manager and the
 * reader manager. It then either starts an update for the cached meter or replays the result of a
 * session already under way. onPause removes the reader callback and cancels the update. Session
 * callbacks are reposted to the main looper before they touch views or the host listener. The
 * package-private dependencies are set through CheckAmiStateFragmentInjector and must be in place
 * before onResume uses them.
 */
package com.selvomex.readyapp.ui.installation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selvomex.androidutils.reader.ReaderDevice;
import com.selvomex.androidutils.reader.ReaderDeviceCallback;
import com.selvomex.androidutils.reader.ReaderDeviceCallbackAdapter;
import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.meter.AmiState2;
import com.selvomex.readyapp.meter.UpdateCallback2;
import com.selvomex.readyapp.meter.UpdateManager;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.ui.dialog.DialogManager;
import telegram.TelegramSnapshot;
import app.util.AppLog;

/**
 * Checks the meter's session state and reports it to the host activity. onAmiModeDetected maps to AMI
 * mode, onAmrModeDetected to AMR mode and onFailed to the communication error view with a retry button.
 */
public class CheckAmiStateFragment extends Fragment {
    /**
     * Package-private so that CheckAmiStateFragmentInjector can assign them; each must be set
     * before the fragment resumes.
     */
    ReaderManager readerConnection;
    UpdateManager amiSession;
    MeterRepository meterRepository;

    /**
     * Set in onAttach from the host context and cleared in onDetach.
     */
    private OnCheckAmiStateListener listener;

    private LinearLayout progressView;
    private TextView headerTextView;
    private Button retryButton;
    private Button cancelButton;


    /**
     * Read from the arguments in onCreate; each time an update starts, it is used to look up the
     * cached meter again.
     */
    private String serialNumber;
    /**
     * Each callback only posts to a new main-looper Handler, so onAmiMode, onAmrMode and
     * showCommunicationError run on the UI thread whichever thread reports the result.
     * registerListeners installs this object on the session.
     */
    private UpdateCallback2 amiSessionListener = new UpdateCallback2() {
        @Override
        public void onAmiModeDetected() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onAmiMode();
                }
            });
        }

        @Override
        public void onAmrModeDetected() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onAmrMode();
                }
            });
        }

        @Override
        public void onFailed() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showCommunicationError();
                }
            });
        }
    };

    /**
     * Only device failure is acted on: onFrameSent ignores the frame, and onDeviceRetrying keeps
     * the adapter's behaviour.
     */
    ReaderDeviceCallback readerListener = new ReaderDeviceCallbackAdapter() {

        @Override
        public void onFrameSent(ReaderDevice device, byte[] llc, TelegramSnapshot tgsDebugTrace) {
        }

        @Override
        public void onDeviceRetrying(ReaderDevice device) {
            super.onDeviceRetrying(device);
        }

        // Unregistering first also cancels the running update. The session is then reset and the
        // connection dialog shown only when the reader no longer reports a single supported BCU;
        // otherwise the screen is left as it is.
        @Override
        public void onDeviceFailed(ReaderDevice device) {
            AppLog.logInfo(TAG, "onConnectionLost");
            unregisterListeners();
            if (!readerConnection.hasSingleSupportedBcu()) {
                // closed connection
                amiSession.reset();
                showBcuConnectionProblem();
            }
        }
    };

    /**
     * Puts the screen back into the in-progress layout, the inverse of showCommunicationError; it
     * is used after a retry.
     */
    private void showChecking() {
        headerTextView.setText(getString(R.string.checking_meter_reading_setup));
        retryButton.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
    }

    /**
     * Connected here means hasSingleSupportedBcu is true; any other reader state counts as
     * disconnected.
     */
    private boolean isReaderConnected() {
        return readerConnection.hasSingleSupportedBcu();
    }

    /**
     * Rejects a null serial number at creation, so onCreate's missing-argument check only fires
     * for fragments built without this factory.
     */
    public static CheckAmiStateFragment newInstance(String serialnumber) {
        if (serialnumber == null)
            throw new IllegalArgumentException("Missing serialnumber");

        CheckAmiStateFragment fragment = new CheckAmiStateFragment();

        Bundle args = new Bundle();
        args.putString(ARGS_SERIALNUMBER, serialnumber);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Leaving the screen stops the check, because unregisterListeners cancels the update, and the
     * connection dialog is dismissed. onResume decides again from the session state and shows the
     * dialog again if the reader is still disconnected.
     */
    @Override
    public void onPause() {
        super.onPause();

        unregisterListeners();

        DialogManager.dismiss(DialogManager.DialogType.BCU_C2_CONNECTION_PROBLEM);
    }

    /**
     * The connection check comes before registering, so while disconnected no callbacks are
     * installed and nothing is started. A state other than the four handled below changes nothing
     * on screen.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!isReaderConnected()) {
            showBcuConnectionProblem();
            return;
        }

        registerListeners();

        AmiState2 state = amiSession.getState();

        if (state == AmiState2.NotStarted) {
            // it's the first time we start the screen, start the update process
            CachedMeter meter = meterRepository.getMeterBySerialNumber(serialNumber);
            amiSession.startUpdate(KmpCommunicationDevice.create(meter.serialNumber, meter.encryptionKey));
        } else if (state == AmiState2.InAmiMode) {
            // The already running session is in AMI Mode, propagate
            onAmiMode();
        } else if (state == AmiState2.InAmrMode) {
            // The already running session is in AMR Mode, propagate
            onAmrMode();
        } else if (state == AmiState2.Error) {
            // The already running session ended in an error, propagate problem
            showCommunicationError();
        }
    }

    /**
     * The session is reset before the host is notified; onAmrMode keeps the same order.
     */
    private void onAmiMode() {
        amiSession.reset();
        listener.onAmiModeSelected();
    }

    private void onAmrMode() {
        amiSession.reset();
        listener.onAmrModeSelected();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_check_ami_state, container, false);

        retryButton = (Button) view.findViewById(R.id.retry_button);
        // Retry resets the session and rebuilds the device from a fresh repository lookup. It then
        // starts the update and switches back to the progress layout; the callbacks registered in
        // onResume are still in place.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                amiSession.reset();
                CachedMeter meter = meterRepository.getMeterBySerialNumber(serialNumber);
                amiSession.startUpdate(KmpCommunicationDevice.create(meter.serialNumber, meter.encryptionKey));
                showChecking();
            }
        });

        cancelButton = (Button) view.findViewById(R.id.cancel_button);
        // Cancel resets the session and finishes the host activity; the null check covers a click
        // that arrives after the fragment is detached.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                amiSession.reset();

                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });

        progressView = (LinearLayout) view.findViewById(R.id.progress_view);
        headerTextView = (TextView) view.findViewById(R.id.header_text_view);

        return view;
    }

    /**
     * Dependencies are injected before the arguments are read. A missing serial number throws
     * here, at creation, rather than later when an update is started.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((App) getContext().getApplicationContext()).getAppDatabase().inject(this);

        Bundle args = getArguments();

        if (args != null && args.containsKey(ARGS_SERIALNUMBER)) {
            serialNumber = args.getString(ARGS_SERIALNUMBER);
        } else {
            throw new IllegalStateException("Missing serial number");
        }
    }

    /**
     * Only the enable-Bluetooth request code is handled. With the reader connected, an update
     * starts straight away; otherwise the connection dialog appears. Every other request code is
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ENABLE_BLUETOOTH:
                if (isReaderConnected()) {
                    CachedMeter meter = meterRepository.getMeterBySerialNumber(serialNumber);
                    amiSession.startUpdate(KmpCommunicationDevice.create(meter.serialNumber, meter.encryptionKey));
                } else {
                    showBcuConnectionProblem();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The host must implement OnCheckAmiStateListener; any other context makes attaching fail with
     * a RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnCheckAmiStateListener) {
            listener = (OnCheckAmiStateListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnCheckAmiStateListener");
        }
    }

    private void registerListeners() {
        amiSession.setCallback(amiSessionListener);
        readerConnection.addConnectionListener(readerListener);
    }

    /**
     * Called from onResume, onActivityResult and the reader failure callback. The isShowing check
     * keeps repeated calls from stacking dialogs, and the dialog arguments set
     * close_calling_activity to true.
     */
    private void showBcuConnectionProblem() {
        AppLog.logInfo(TAG, "Not connected to C2 BCU");
        amiSession.reset();
        if (!DialogManager.isShowing(DialogManager.DialogType.BCU_C2_CONNECTION_PROBLEM)) {
            Bundle args = new Bundle();
            args.putBoolean("close_calling_activity", true);
            DialogManager.show(getActivity(), DialogManager.DialogType.BCU_C2_CONNECTION_PROBLEM, args);
        }
    }

    /**
     * Error layout: hides the progress view and the cancel button, and shows the error header and
     * the retry button.
     */
    private void showCommunicationError() {
        progressView.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        headerTextView.setText(getString(R.string.meter_bcu_communication_problem));
        retryButton.setVisibility(View.VISIBLE);
    }

    /**
     * Undoes registerListeners for the reader and also cancels the running update; the session
     * callback itself stays set.
     */
    private void unregisterListeners() {
        readerConnection.removeConnectionListener(readerListener);
        amiSession.cancelUpdate();
    }

    private static final String TAG = "CheckAmiStateFragment";

    /**
     * Request code compared in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BLUETOOTH = 9864;
    private static final String ARGS_SERIALNUMBER = "args_serialnumber";

    /**
     * Contract the host activity implements; onAttach enforces it, and the mode handlers call it
     * after resetting the session.
     */
    interface OnCheckAmiStateListener {
        void onAmrModeSelected();
        void onAmiModeSelected();
    }
}
