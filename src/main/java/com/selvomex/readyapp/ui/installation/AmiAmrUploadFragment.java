package com.selvomex.readyapp.ui.installation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.util.AppLog;

import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.ami.AmiAmrUtil;
import com.selvomex.readyapp.ami.ParcelableSettings;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.meter.DeviceUpdateManager.UpdateEvent;
import com.selvomex.readyapp.meter.UpdateCallback;
import com.selvomex.readyapp.meter.UpdateController;
import com.selvomex.readyapp.meter.UpdateHandler;
import com.selvomex.readyapp.meter.UpdateTarget;
import com.selvomex.readyapp.meter.DeviceRepository;
import com.selvomex.readyapp.ui.dialog.DialogManager;

import java.util.List;

/**
 * Base screen for uploading a configuration to one meter: subclasses choose the queued handlers
 * through getConfigurations, and this class drives the UpdateController for configuration.unit,
 * shows progress or an error, and tells the activity when the upload is complete.
 */
public abstract class AmiAmrUploadFragment extends Fragment
{
    ReaderManager reader;
    com.selvomex.readyapp.connection.KmpConnection kmpConnection;
    PersistenceManager databaseHelper;
    MeterRepository meterRepository;
    DeviceRepository deviceRepository;
    UpdateController updateController;
    public String title;
    protected ParcelableSettings configuration;

    private TextView subHeaderTextView;
    private ProgressBar progressBar;
    private TextView progressTextView;
    private LinearLayout progressView;
    private TextView headerTextView;
    private Button errorButton;

    /**
     * Assigned when the fragment is attached to an activity and set back to null in onDetach, so it can
     * be null while the fragment is detached.
     */
    public OnInstallMeterUploadListener listener;
    interface OnInstallMeterUploadListener
    {
        void onUploadFinished();
    }

    /**
     * Returns the handlers to queue for the meter update.
     */
    abstract List<UpdateHandler> getConfigurations();

    /////////////////////////////////////////////////////////////////////////
    // Life-cycle methods
    /////////////////////////////////////////////////////////////////////////

    /**
     * Inject dependencies
     * @param savedInstanceState ...
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ((App)getContext().getApplicationContext()).getAppDatabase().inject(this);

        Bundle args = getArguments();
        // The "configuration" parcelable is required. A missing bundle or missing key throws at
        // once rather than failing later in startUpdate.
        if (args != null && args.containsKey("configuration"))
        {
            configuration = args.getParcelable("configuration");
        }
        else
        {
            throw new IllegalStateException("missing arguments");
        }
    }

    /**
     * Return this view for actual display
     * @param inflater The layout inflater
     * @param container The parent container
     * @param savedInstanceState ...
     * @return The inflated view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.fragment_install_meter_upload, container, false);
        headerTextView = (TextView)rootView.findViewById(R.id.header_text_view);
        headerTextView.setText(title);

        // Layouts without a sub header get a detached TextView, so showProgress and showError can
        // set its visibility without null checks.
        if (rootView.findViewById(R.id.sub_header_text_view) != null)
        {
            subHeaderTextView = (TextView)rootView.findViewById(R.id.sub_header_text_view);
        }
        else
        {
            subHeaderTextView = new TextView(getContext());
        }

        progressView = (LinearLayout)rootView.findViewById(R.id.progress_view);
        progressBar = (ProgressBar)rootView.findViewById(R.id.progress_bar);
        progressTextView = (TextView)rootView.findViewById(R.id.progress_text_view);
        Button cancelButton = (Button)rootView.findViewById(R.id.cancel_button);

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                getActivity().finish();
            }
        });

        errorButton = (Button)rootView.findViewById(R.id.error_button);

        // Retry only reruns the update while exactly one supported BCU is connected; otherwise the
        // connection dialog is shown again.
        errorButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (isReaderConnected())
                {
                    startUpdate();
                }
                else
                {
                    showBcuConnectionProblem();
                }
            }
        });

        return rootView;
    }

    /**
     * Hook up a listener with the parent activity.
     * @param activity The calling activity
     */
    @Override
    public void onAttach(Context activity)
    {
        super.onAttach(activity);
        // The hosting activity must implement OnInstallMeterUploadListener; any other host throws
        // on attach.
        if (activity instanceof OnInstallMeterUploadListener)
        {
            listener = (OnInstallMeterUploadListener)activity;
        }
        else
        {
            throw new RuntimeException(activity.toString() + " must implement OnInstallMeterUploadListener");
        }
    }

    /**
     * On request code 9864, retry the update if the reader is connected.
     * @param requestCode Which request the result belongs to
     * @param resultCode Not used
     * @param returnedIntent Not used
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent)
    {
        // Only request code 9864 is handled. resultCode is ignored, so any result for that code
        // triggers the same retry-or-dialog check.
        if (requestCode == 9864)
        {
            if (isReaderConnected())
            {
                startUpdate();
            }
            else
            {
                showBcuConnectionProblem();
            }
        }
    }

    /**
     * Register the listener and start or continue the update.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        updateController.addListener(updateListener);

        // Order matters: no reader shows the dialog, an idle controller starts a new update, and a
        // running controller is reattached instead of restarted.
        if (!isReaderConnected())
        {
            showBcuConnectionProblem();
        }
        else if (!updateController.isRunning())
        {
            startUpdate();
        }
        else
        {
            updateController.replayLastState(updateListener);
            updateController.replayLastProgress(updateListener);
        }
    }

    /**
     * Unregister the listener and dismiss the connection problem dialog.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        updateController.clearListener(updateListener);
        DialogManager.dismiss(DialogManager.DialogType.BCU_C2_CONNECTION_PROBLEM);
    }

    /**
     * Reset the update when the fragment is removed or the activity is finishing.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // && binds tighter than ||, so getActivity() is only checked when isRemoving() is false. A null activity
        // skips the reset. A teardown that resets nothing leaves the update running, so onResume can
        // pick it up through isRunning.
        if (isRemoving() || getActivity() != null && getActivity().isFinishing())
        {
            updateController.reset();
        }
    }

    /*
     * Clear parent activity listener
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }
    /////////////////////////////////////////////////////////////////////////
    // Meter update
    /////////////////////////////////////////////////////////////////////////

    /**
     * Listener that handles the feedback from the update controller.
     */
    private UpdateCallback updateListener = new UpdateCallback()
    {
        @Override
        public void onFrameReceived()
        {
        }

        @Override
        public void onConnectionLost()
        {
            // The reader connection is gone
            showBcuConnectionProblem();
        }

        @Override
        public void onEvent(UpdateTarget device, UpdateEvent event){
            // Each update event maps to one UI state. Only UpdateMeterCompleted notifies the
            // activity; the failure events leave the retry button visible.
            switch(event){
                case UpdateMeterStarted: {
                    AppLog.logInfo("AmiAmrUploadFragment", "Update started for meter: " + device.serialNumber);
                    showConnecting();
                    break;
                }

                case UpdateMeterCompleted: {
                    AppLog.logInfo("AmiAmrUploadFragment", "Update complete for meter: " + device.serialNumber);
                    // The bar is forced to a full 100/100 so it ends complete whatever the last
                    // register count was.
                    progressBar.setIndeterminate(false);
                    progressBar.setMax(100);
                    progressBar.setProgress(100);
                    showProgress(getString(R.string.configuration_complete));
                    listener.onUploadFinished();
                    break;
                }
                case UpdateMeterFailed: {
                    AppLog.logInfo("AmiAmrUploadFragment", "Update failed for meter: " + device.serialNumber);
                    showError(getString(R.string.update_meter_failed));
                    break;
                }
                case UpdateMeterInterrupted: {
                    showError(getString(R.string.connection_to_meter_timed_out));
                    break;
                }

                case UpdateMeterNotPossible: {
                    AppLog.logInfo("AmiAmrUploadFragment", "Can not update meter: " + device.serialNumber);
                    showError(getString(R.string.meter_can_not_be_updated));
                    break;
                }

                default:
                    break;
            }
        }

        // When progress equals max every register has been written and the bar turns indeterminate for
        // verification. This includes 0/0.
        @Override
        public void onProgress(UpdateTarget device, int progress, int max){
            // update progress bar
            if (progress == max)
            {
                progressBar.setIndeterminate(true);
                showProgress(getString(R.string.verifying_configuration));
            }
            else
            {
                progressBar.setIndeterminate(false);
                // The bar scales to the register count, e.g. progress = 12, max = 40 shows 12 of 40, which
                // is 30 percent full.
                progressBar.setMax(max);
                progressBar.setProgress(progress);
                showProgress(getString(R.string.configuring_meter));
            }

            AppLog.logInfo("AmiAmrUploadFragment", "Meter: " + device.serialNumber + " - Progress: " + progress + "/" + max);
        }
    };

    private boolean isReaderConnected()
    {
        // Connected here means exactly one supported BCU.
        return reader.hasSingleSupportedBcu();
    }
    private void showBcuConnectionProblem()
    {
        AppLog.logInfo("AmiAmrUploadFragment", "Not connected to C2 BCU");
        // Any running update is reset each time the problem is reported, even if the dialog is
        // already up.
        updateController.reset();
        // The dialog is shown at most once; repeated reports while it is visible only reset the
        // controller.
        if (!DialogManager.isShowing(DialogManager.DialogType.BCU_C2_CONNECTION_PROBLEM))
        {
            Bundle dialogBundle = new Bundle();
            // The dialog is told to close the calling activity as well.
            dialogBundle.putBoolean("close_calling_activity", true);
            DialogManager.show(getActivity(), DialogManager.DialogType.BCU_C2_CONNECTION_PROBLEM, dialogBundle);
        }
    }
    private void showConnecting()
    {
        progressBar.setIndeterminate(true);
        showProgress(getString(R.string.connecting_to_meter));
    }

    private void showProgress(String progressMessage)
    {
        // showProgress and showError toggle the same views in opposite directions; the header is
        // restored to title here because showError overwrites it.
        errorButton.setVisibility(View.GONE);
        headerTextView.setText(title);
        progressTextView.setText(progressMessage);
        progressView.setVisibility(View.VISIBLE);
        subHeaderTextView.setVisibility(View.VISIBLE);
    }

    public void startUpdate()
    {
        // A missing configuration or unit throws, unlike a missing meter, which is shown as a
        // retryable error.
        if (configuration != null && configuration.unit != null)
        {
            CachedMeter meter = meterRepository.getMeterBySerialNumber(configuration.unit);
            if (meter != null)
            {
                showConnecting();
                // The order payload for configuration.priority is set as the config first, then
                // the subclass handlers are queued after it.
                updateController.setConfig(AmiAmrUtil.loadOrderPayload(databaseHelper, configuration.priority));
                updateController.queueHandlers(getConfigurations());

                // The device is assigned only after both handler sets are in place.
                updateController.setDevice(meter);
                AppLog.logInfo("AmiAmrUploadFragment", "Starting update of meter: " + configuration.unit);
            }
            else
            {
                // The format string takes the serial number; the error button lets the user try
                // again.
                showError(String.format(getString(R.string.meter_with_serial_does_not_exist), configuration.unit));
            }
        }
        else
        {
            throw new IllegalStateException("Missing a valid AmiAmrConfigurationModel");
        }
    }

    public void showError(String message)
    {
        // The progress view is hidden and the header text is replaced by the message until
        // showProgress runs again.
        progressView.setVisibility(View.GONE);
        subHeaderTextView.setVisibility(View.GONE);
        headerTextView.setText(message);
        errorButton.setVisibility(View.VISIBLE);
    }
}
