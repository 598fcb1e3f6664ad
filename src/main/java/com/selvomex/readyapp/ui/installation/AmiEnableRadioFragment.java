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
import telegram.TelegramSnapshot;

import com.selvomex.androidutils.reader.ConnectDeviceType;
import com.selvomex.androidutils.reader.ReaderDevice;
import com.selvomex.androidutils.reader.ReaderDeviceCallback;
import com.selvomex.androidutils.reader.ReaderDeviceCallbackAdapter;
import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.radio.RadioListener;
import com.selvomex.readyapp.radio.RadioProgressState;
import com.selvomex.readyapp.ui.dialog.DialogManager;

/**
 * Enables the meter radio through the BTO reader for the serial number passed to newInstance,
 * showing progress, errors and a retry button, and reports success to the activity.
 */
public class AmiEnableRadioFragment extends Fragment
{
    com.selvomex.readyapp.radio.RadioController radioController;
    ReaderManager reader;
    KmpConnection kmpConnection;

    private TextView progressTextView;
    private ProgressBar progressBar;
    private TextView headerTextView;
    private LinearLayout progressView;
    private Button retryButton;
    private String meterSerial;

    private OnInstallMeterEnableRadioListener listener;

    public interface OnInstallMeterEnableRadioListener
    {
        void onRadioEnabled();
    }

    /**
     * Factory pattern
     * @return A new instance of fragment AmiEnableRadioFragment
     */
    public static AmiEnableRadioFragment newInstance(String meterSerial)
    {
        AmiEnableRadioFragment fragment = new AmiEnableRadioFragment();
        Bundle args = new Bundle();
        // The key must match the one read back when the fragment is created.
        args.putString("METER_SERIAL_NUMBER_ARG", meterSerial);
        fragment.setArguments(args);
        return fragment;
    }

    private void showIndeterminate()
    {
        progressBar.setIndeterminate(true);
    }

    private void setProgressText(String progressText)
    {
        progressTextView.setText(progressText);
    }

    private boolean isReaderConnected()
    {
        return reader.isTypeReady(ConnectDeviceType.BTO);
    }

    /////////////////////////////////////////////////////////////////////////
    // Life-cycle methods
    /////////////////////////////////////////////////////////////////////////

    /**
     * Inject dependencies and read the meter serial number.
     * @param savedInstanceState ...
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ((App)getContext().getApplicationContext()).getAppDatabase().inject(this);

        // Read from the arguments stored by newInstance; a fragment created any other way has no
        // serial number here.
        meterSerial = getArguments().getString("METER_SERIAL_NUMBER_ARG");
    }

    /**
     * Return this view for actual display
     * @param inflater The layout inflater
     * @param container The parent container
     * @param savedInstanceState In case we want to restore from a previous state
     * @return The inflated view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_install_meter_enable_radio, container, false);
        headerTextView = (TextView) rootView.findViewById(R.id.header_text_view);

        progressView = (LinearLayout) rootView.findViewById(R.id.progress_view);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        progressTextView = (TextView) rootView.findViewById(R.id.progress_text_view);
        Button cancelButton = (Button) rootView.findViewById(R.id.cancel_button);

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                getActivity().finish();
            }
        });

        retryButton = (Button) rootView.findViewById(R.id.retry_button);

        // Retry only restarts enabling while the BTO is ready; otherwise the connection-lost
        // dialog is shown.
        retryButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (isReaderConnected())
                {
                    startRadioEnabling();
                }
                else
                {
                    showBtoConnectionLost();
                }
            }
        });

        return rootView;
    }

    /*
     * Hook up a listener with the parent activity.
     */
    @Override
    public void onAttach(Context activity)
    {
        super.onAttach(activity);
        if (activity instanceof OnInstallMeterEnableRadioListener)
        {
            listener = (OnInstallMeterEnableRadioListener)activity;
        }
        else
        {
            throw new RuntimeException(activity.toString() + " must implement OnInstallMeterEnableRadioListener");
        }
    }

    /**
     * Register the listeners and start or show the radio enabling state.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // When the BTO is not ready no listeners are registered, and only the dialog is shown.
        if (!isReaderConnected())
        {
            showBtoConnectionLost();
        }
        else
        {
            radioController.setListener(radioListener);
            reader.addConnectionListener(readerListener);
            // An idle controller is started. A started one is only reflected in the UI, showing
            // either its stored error or its current progress and state.
            if (!radioController.isStarted())
            {
                startRadioEnabling();
            }
            else
            {
                if (radioController.hasError())
                {
                    showRadioError(radioController.getError());
                }
                else
                {
                    updateRadioState(radioController.getProgress(), radioController.getState());
                }
            }
        }
    }

    /**
     * Unregister the listeners and dismiss the connection lost dialog.
     */
    @Override
    public void onPause()
    {
        // Listeners are cleared and removed here whether or not onResume registered them.
        super.onPause();
        radioController.clearListener();
        reader.removeConnectionListener(readerListener);
        DialogManager.dismiss(DialogManager.DialogType.BTO_CONNECTION_LOST);
    }

    /**
     * Reset the radio controller when the fragment is removed or the activity is finishing.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // && binds tighter than ||, so getActivity() is only checked when isRemoving() is false. When neither
        // condition holds, the controller keeps its state for the next onResume.
        if (isRemoving() || getActivity() != null && getActivity().isFinishing())
        {
            radioController.reset();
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
    // BTO or BCU handling
    /////////////////////////////////////////////////////////////////////////

    /**
     * Not connected to the BTO: reset the radio controller and show the connection lost dialog.
     */
    private void showBtoConnectionLost()
    {
        AppLog.logInfo("AmiEnableRadioFragment", "Not connected to BTO");
        // The controller is reset on every report, even while the dialog is already visible.
        radioController.reset();
        // The dialog is shown at most once while it is visible.
        if (!DialogManager.isShowing(DialogManager.DialogType.BTO_CONNECTION_LOST))
        {
            DialogManager.show(getActivity(), DialogManager.DialogType.BTO_CONNECTION_LOST);
        }
    }

    /**
     * Reset the progress and start enabling the radio.
     */
    private void startRadioEnabling()
    {
        // Progress is cleared before the request so a retry does not show the previous run's
        // percentage.
        setRadioProgress(0);
        showEnablingRadio();
        radioController.enableRadio(meterSerial);
    }
    /////////////////////////////////////////////////////////////////////////
    // UI state
    /////////////////////////////////////////////////////////////////////////
    private void showEnablingRadio()
    {
        retryButton.setVisibility(View.GONE);
        headerTextView.setText(getString(R.string.enabling_meter_radio));
        progressView.setVisibility(View.VISIBLE);
    }
    private void setRadioProgress(int percent)
    {
        // Percent values match the bar's default maximum of 100, since no maximum is set in this
        // class.
        progressBar.setIndeterminate(false);
        progressBar.setProgress(percent);
    }

    /////////////////////////////////////////////////////////////////////////
    // RadioController Callback listeners
    /////////////////////////////////////////////////////////////////////////

    /**
     * Listen to disconnect this
     */
    ReaderDeviceCallback readerListener = new ReaderDeviceCallbackAdapter()
    {
        @Override
        public void onDeviceFailed(ReaderDevice device)
        {
            // A device failure is only acted on when the BTO is no longer ready; failures that
            // leave it ready are ignored.
            if (!isReaderConnected())
            {
                showBtoConnectionLost();
            }
        }

        @Override
        public void onFrameSent(ReaderDevice readerDevice, byte[] bytes, TelegramSnapshot telegramSnapshot)
        {

        }
    };
    /**
     * Listen to what the radio controller is doing
     */
    RadioListener radioListener = new RadioListener()
    {
        @Override
        public void onProgress(int percentComplete, com.selvomex.readyapp.radio.RadioProgressState progressState)
        {
            // UI changes are posted with runOnUiThread so views are touched on the main thread
            // whatever thread calls back. Once getActivity() is null the update is dropped.
            if (getActivity() != null)
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updateRadioState(percentComplete, progressState);
                    }
                });
            }
        }

        @Override
        public void onComplete()
        {
            if (getActivity() != null)
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Completion is reported as 100 percent FINISHED so it shares the FINISHED
                        // path in updateRadioState.
                        updateRadioState(100, RadioProgressState.FINISHED);
                    }
                });
            }
        }

        @Override
        public void onError(final com.selvomex.readyapp.radio.RadioError error)
        {
            if (getActivity() != null)
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showRadioError(error);
                    }
                });
            }
        }

    };

    /**
     * Update the UI
     * @param progressInt The progress in percent 0..100
     * @param progressState The state of EnableRadioController
     */
    private void updateRadioState(int progressInt, RadioProgressState progressState)
    {
        // NOT_STARTED shows an indeterminate bar, RUNNING shows the percentage, and FINISHED only
        // notifies the activity without changing the views.
        switch(progressState)
        {
            case NOT_STARTED:
                showEnablingRadio();
                setProgressText(getString(R.string.not_started));
                showIndeterminate();
                break;
            case RUNNING:
                showEnablingRadio();
                setProgressText(getString(R.string.enabling_meter_radio));
                setRadioProgress(progressInt);
                break;
            case FINISHED:
                // A detached fragment has no listener, so completion is not reported.
                if (listener != null)
                {
                    listener.onRadioEnabled();
                }
                break;
        }
    }
    /**
     * Show the radio error depending on type.
     */
    private void showRadioError(com.selvomex.readyapp.radio.RadioError radioError)
    {
        String message = getErrorMessage(radioError);
        showErrorMessage(message);
    }

    private void showErrorMessage(String errorMessage)
    {
        progressView.setVisibility(View.GONE);
        headerTextView.setText(errorMessage);
        retryButton.setVisibility(View.VISIBLE);
    }

    private String getErrorMessage(com.selvomex.readyapp.radio.RadioError radioError)
    {
        // Any error other than these two gets the generic unknown-error text.
        switch(radioError)
        {
            case COMMUNICATION_ERROR:
                return getString(R.string.meter_communication_problem);
            case WRONG_SERIAL_NUMBER:
                return getString(R.string.wrong_meter_number);
            default:
                return getString(R.string.error_unknown_title);
        }
    }

    /*
     * On request code 9864, retry enabling the radio if the BTO is connected.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent)
    {
        // Only request code 9864 is handled, and resultCode is ignored.
        if (requestCode == 9864)
        {
            if (isReaderConnected())
            {
                startRadioEnabling();
            }
            else
            {
                showBtoConnectionLost();
            }
        }
    }
}
