/*
 * Shows the progress of a device check for one meter and hands the outcome to the host activity.
 * onCreateView looks up the cached meter by the serial number from the arguments and builds the
 * communication device. onResume then either shows an internet or BCU dialog, or registers
 * deviceCheckListener with the shared DeviceCheckService and starts checkDevice when the service
 * is IDLE. State events go through handleState, which updates the progress text or, on SUCCESS or
 * ERROR, reports to the activity and resets the service. The reader callback is held only while
 * the state is IDLE or SETTING_INSTALLATION_MODE, and onPause removes both callbacks.
 */
package com.selvomex.readyapp.ui.devicecheck;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import javax.inject.Inject;

import app.util.AppLog;
import com.selvomex.androidutils.reader.ReaderDevice;
import com.selvomex.androidutils.reader.ReaderDeviceCallback;
import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.model.DeviceCheckError;
import com.selvomex.readyapp.model.DeviceCheckListener;
import com.selvomex.readyapp.model.DeviceCheckService;
import com.selvomex.readyapp.model.DeviceCheckState;
import com.selvomex.readyapp.model.DeviceData;
import com.selvomex.readyapp.ui.dialog.DialogManager;
import com.selvomex.readyapp.ui.dialog.InternetConnectionDialogFragment;
import com.selvomex.readyapp.util.AndroidUtils;
import com.selvomex.readyapp.util.TextUtils2;
import app.telegram.model.KmpPacket;
import telegram.TelegramSnapshot;

public class DeviceCheckRequestDeviceFragment extends Fragment {

    @Inject DeviceCheckService controller;
    @Inject ReaderManager readerManager;
    @Inject MeterRepository meterRepository;
    /**
     * Read in onCreate from the SERIAL_NUMBER argument, defaulting to an empty string, and passed
     * back as the id in onDeviceCheckFailed.
     */
    private String serialNumber;

    /**
     * The host activity, set in onAttach and cleared in onDetach.
     */
    private DeviceCheckRequestDeviceListener listener;
    private TextView progressTextView;
    /**
     * Built in onCreateView from the cached meter. It stays null when the meter is not cached, the
     * gateway has no key, or create throws IllegalArgumentException. Both checkDevice calls pass
     * it as it is.
     */
    private KmpCommunicationDevice communicationDevice;

    /**
     * Container Activity must implement this interface
     */
    public interface DeviceCheckRequestDeviceListener {
        void onDeviceCheckSucceeded(DeviceData deviceData);
        void onDeviceCheckFailed(String deviceCheckId, DeviceCheckError deviceCheckError);
        void onStopRequested();
    }

    /**
     * Only onDeviceFailed acts; the other callbacks are empty. updateReaderListener adds and
     * removes this callback, and onPause removes it.
     */
    ReaderDeviceCallback readerListener = new ReaderDeviceCallback() {
        @Override
        public void onDeviceUpdated(ReaderDevice readerDevice) {
        }

        @Override
        public void onDeviceConnectionChanged(ReaderDevice readerDevice, boolean connected) {

        }

        @Override
        public void onDeviceFailed(ReaderDevice readerDevice) {
            // A reader failure is reported only when no supported BCU remains, so one failing
            // device is ignored while another supported BCU is present.
            if (!readerManager.hasSupportedBcu()) {
                showBcuConnectionProblem();
            }
        }

        @Override
        public void onDeviceRetrying(ReaderDevice readerDevice) {

        }

        @Override
        public void onFrameSent(ReaderDevice readerDevice, byte[] bytes, TelegramSnapshot telegramSnapshot) {

        }

        @Override
        public void onFrameReceived(ReaderDevice readerDevice, byte[] bytes, KmpPacket kmpPacket) {

        }

        @Override
        public void onDeviceLost(ReaderDevice readerDevice) {

        }
    };

    /**
     * Called from onPause so that dialogs raised by onResume do not outlive the paused screen.
     */
    private void dismissConnectionDialogs() {
        DialogManager.dismiss(DialogManager.DialogType.INTERNET_CONNECTION_PROBLEM);
        DialogManager.dismiss(DialogManager.DialogType.BCU_C2_CONNECTION_PROBLEM);
    }

    private InternetConnectionDialogFragment.RetryListener createInternetDialogListener() {
        return new InternetConnectionDialogFragment.RetryListener() {
            @Override
            public void onRetry() {
                // Resets the service, then starts a new check with the same communication device.
                controller.reset();
                controller.checkDevice(communicationDevice);
            }
        };
    }

    /**
     * Registered with the service in onResume and cleared in onPause, so events arrive only while
     * the fragment is resumed.
     */
    private DeviceCheckListener deviceCheckListener = new DeviceCheckListener() {
        @Override
        public void onSuccess(DeviceData deviceData) {
            // Resets the service, then passes the data on. handleState does the same pair for a
            // SUCCESS state found on resume, reading the result before the reset.
            controller.reset();
            listener.onDeviceCheckSucceeded(deviceData);
        }

        @Override
        public void onEvent(DeviceCheckState deviceCheckState) {
            AppLog.logInfo("DeviceCheckRequestDeviceFragment", "Device Check onEvent");
            // Attaches or detaches the reader callback to match the new state before the UI reacts
            // to it.
            updateReaderListener(deviceCheckState);
            DeviceCheckRequestDeviceFragment.this.handleState(deviceCheckState);
        }

        @Override
        public void onError(DeviceCheckError deviceCheckError) {
            AppLog.logInfo("DeviceCheckRequestDeviceFragment", "Device Check onError: " + deviceCheckError);
            controller.reset();
            // Reports with the serial number from the arguments as the device check id.
            listener.onDeviceCheckFailed(serialNumber, deviceCheckError);
        }
    };

    /**
     * Resets the service, then shows the BCU dialog unless it is already showing. The
     * close_calling_activity flag goes to the dialog in its arguments.
     */
    private void showBcuConnectionProblem() {
        AppLog.logInfo("DeviceCheckRequestDeviceFragment", "Not connected to C2 BCU");
        controller.reset();

        if (!DialogManager.isShowing(DialogManager.DialogType.BCU_C2_CONNECTION_PROBLEM)) {
            Bundle args = new Bundle();
            args.putBoolean("close_calling_activity", true);

            DialogManager.show(getActivity(), DialogManager.DialogType.BCU_C2_CONNECTION_PROBLEM, args);
        }
    }

    /**
     * Unlike the BCU dialog, this one gets a retry listener that resets the service and starts the
     * check again.
     */
    private void showInternetProblem() {
        AppLog.logInfo("DeviceCheckRequestDeviceFragment", "Not connected to the internet");
        controller.reset();
        DialogManager.showInternetConnectionProblem(getActivity(), new InternetConnectionDialogFragment(), createInternetDialogListener());
    }

    /**
     * Stores the serial number in the arguments so that onCreate can read it back, including after
     * the fragment is recreated.
     */
    public static DeviceCheckRequestDeviceFragment newInstance(String serialNumber) {
        DeviceCheckRequestDeviceFragment fragment = new DeviceCheckRequestDeviceFragment();

        Bundle arguments = new Bundle();
        arguments.putString("SERIAL_NUMBER", serialNumber);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets the service only when the activity is finishing. A configuration change keeps the
        // running check, and the recreated fragment picks up its state in onResume.
        if (getActivity() != null && getActivity().isFinishing()) {
            controller.reset();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes what onResume registers: reader and controller callbacks and any open connection
        // dialogs.
        readerManager.removeConnectionListener(readerListener);
        controller.clearListener();
        dismissConnectionDialogs();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checks run in order: network first, then the BCU, but only while the check is waiting
        // (IDLE or SETTING_INSTALLATION_MODE). The listener is registered only when both checks
        // pass.
        if (!AndroidUtils.isNetworkConnected(getActivity())) {
            showInternetProblem();
        } else if (!readerManager.hasSingleSupportedBcu() && isWaitingState(controller.getState())) {
            showBcuConnectionProblem();
        } else {
            controller.setListener(deviceCheckListener);
            updateReaderListener(controller.getState());

            /*
            If already started, the controller may already be successful here, so just act directly on
            it.
             */
            if (!handleState(controller.getState()) && controller.getState().equals(DeviceCheckState.IDLE)) {
                // A check is started only from IDLE. Intermediate states such as
                // POLLING_DEVICE_INSTALL_FRAME only show progress and wait for listener events.
                controller.checkDevice(communicationDevice);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Injection must happen here, before onCreateView and onResume use the injected fields.
        App app = (App) getContext().getApplicationContext();
        app.getAppDatabase().inject(this);

        serialNumber = getArguments().getString("SERIAL_NUMBER", "");
    }

    /**
     * The two states in which the reader connection matters. The BCU check in onResume and the
     * reader callback apply only in these states.
     */
    private boolean isWaitingState(DeviceCheckState state) {
        return state.equals(DeviceCheckState.SETTING_INSTALLATION_MODE)
                || state.equals(DeviceCheckState.IDLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_check_request_device, container, false);

        // When the meter is missing, the serial and address views keep their layout text and
        // communicationDevice stays null.
        CachedMeter meter = meterRepository.getMeterBySerialNumber(serialNumber);
        if (meter != null) {
            TextView meterSerialNumber = (TextView) view.findViewById(R.id.meter_serial_number);
            meterSerialNumber.setText(meter.serialNumber);

            TextView meterAddress = (TextView) view.findViewById(R.id.meter_address);
            meterAddress.setText(meter.address != null ? meter.address : getString(R.string.not_available));

            try {
                // A meter with a gateway is reached through the gateway's serial and the string
                // from getEncryptionKey. Otherwise the meter's own serial and key are used.
                if(!TextUtils2.isNullOrBlank(meter.gatewaySerialNumber)) {
                    String encryptionKey = meterRepository.getEncryptionKey(meter.gatewaySerialNumber);
                    if(!TextUtils2.isNullOrBlank(encryptionKey)) {
                        communicationDevice = KmpCommunicationDevice.create(meter.gatewaySerialNumber, encryptionKey);
                    } else {
                        AppLog.logVerbose("DeviceCheckRequestDeviceFragment", "No encryption key for: " + meter.serialNumber);
                    }
                } else {
                    communicationDevice = KmpCommunicationDevice.create(meter.serialNumber, meter.encryptionKey);
                }
            }catch (IllegalArgumentException ex) {
                AppLog.logError("DeviceCheckRequestDeviceFragment", "Failed to create KmpCommunicationDevice", ex);
            }
        }

        //handle stop button
        Button stopButton = (Button) view.findViewById(R.id.stop_button);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping is left to the activity; the fragment does not reset the service
                // itself.
                listener.onStopRequested();
            }
        });

        // Must be set before handleState runs, which happens from onResume, after onCreateView.
        progressTextView = (TextView) view.findViewById(R.id.progress_text_view);
        return view;
    }

    /**
     * Called on every state event and on resume, so the reader callback is registered exactly
     * while the state is waiting.
     */
    private void updateReaderListener(DeviceCheckState deviceCheckState) {
        if (isWaitingState(deviceCheckState)) {
            readerManager.addConnectionListener(readerListener);
        } else {
            readerManager.removeConnectionListener(readerListener);
        }
    }

    /**
     * Returns true only for SUCCESS and ERROR, the states it consumes by reporting to the activity
     * and resetting the service. onResume starts a check only when this returns false and the
     * state is IDLE. IDLE and SETTING_INSTALLATION_MODE share the connecting text.
     */
    private boolean handleState(DeviceCheckState state) {
        switch (state) {
            case IDLE:
                setProgressText(getString(R.string.connecting_to_meter));
                break;
            case SETTING_INSTALLATION_MODE:
                setProgressText(getString(R.string.connecting_to_meter));
                break;
            case POLLING_DEVICE_INSTALL_FRAME:
                setProgressText(getString(R.string.checking_connection));
                break;
            case SUCCESS:
                // The result is read before reset is called.
                listener.onDeviceCheckSucceeded(controller.getResult());
                controller.reset();
                return true;
            case ERROR:
                listener.onDeviceCheckFailed(serialNumber, controller.getError());
                controller.reset();
                return true;
            default:
                break;
        }
        return false;
    }

    private void setProgressText(String text) {
        progressTextView.setText(text);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        if (context instanceof DeviceCheckRequestDeviceListener) {
            listener = (DeviceCheckRequestDeviceListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnDeviceCheckRequestDeviceListener");
        }
    }
}
