/*
 * Runs the radio survey step for one endpoint device and relays its result. newInstance packs the
 * device, protocol, location, GPS, evaluation start, activation time and support flag into
 * arguments. On first creation, onCreate unpacks them, starts the presenter and keeps the device
 * for the meter details shown by onCreateView. onResume adds the fragment as the presenter's
 * listener only when the network is connected, and onPause removes it. Slot progress drives the
 * bar and status text, and completion and errors go to the host activity through
 * OnServiceCommunicationListener. The cancel button and onDestroy both cancel the presenter.
 */
package com.selvomex.readyapp.ui.devicecheck;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.installationcheck.radiosurvey.dto.EndpointQualityIndicatorResponse;
import com.selvomex.readyapp.installationcheck.radiosurvey.dto.GPS;
import com.selvomex.readyapp.radiosurvey.EndpointDevice;
import com.selvomex.readyapp.radiosurvey.InstallationLocation;
import com.selvomex.readyapp.radiosurvey.RadioProtocol;
import com.selvomex.readyapp.radiosurvey.RadioSurveyManager;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.model.DeviceCheckError;
import com.selvomex.readyapp.ui.dialog.DialogManager;
import com.selvomex.readyapp.ui.dialog.InternetConnectionDialogFragment;
import com.selvomex.readyapp.ui.widget.SelvomexProgressBar;
import com.selvomex.readyapp.util.AndroidUtils;
import app.util.AppLog;

public class DeviceServiceCommunicationFragment extends Fragment implements RadioSurveyManager.RadioSurveyListener
{
	private static final String TAG = "DeviceCheckServiceCommunicationFragment";

	private static final String KEY_ENDPOINT_DEVICE = "endpoint_device";
	private static final String KEY_RADIO_PROTOCOL = "system_identifier";
	private static final String KEY_LOCATION = "INSTALLATION_TYPE";
	private static final String KEY_GPS = "GPS";
	private static final String KEY_INSTALLATION_MODE_ACTIVATION = "installation_mode_activation";
	private static final String KEY_EVALUATION_INTERVAL_START = "evaluation_interval_start";
	private static final String KEY_INSTALLATION_MODE_SUPPORTED = "installation_mode_supported";

	/**
	 * Package-private so CommunicationFragmentInjector can assign them. onCreate starts the survey
	 * through presenter right after the inject call.
	 */
	RadioSurveyManager presenter;
	MeterRepository meterRepository;

	private SelvomexProgressBar progressBar;
	private TextView statusText;
	private OnServiceCommunicationListener listener;
	/**
	 * Set only in onCreate when every argument is present. onCreateView reads it to look up the
	 * cached meter, and skips that lookup while it is null.
	 */
	private EndpointDevice endpointDevice;

	public interface OnServiceCommunicationListener
	{
		void onQualityIndicatorReceived(EndpointQualityIndicatorResponse qualityIndicatorResponse);

		void onCommunicationError(String serialNumber, DeviceCheckError error);
	}

	/**
	 * currentSlot goes straight to the bar, and slots picks the text. With slots 0 the text is
	 * checking_communication; with slots 5 and currentSlot 2, the bar is set to 2 and the text is
	 * awaiting_communication.
	 */
	@Override
	public void onProgress(int slots, int currentSlot)
	{
		progressBar.setProgress(currentSlot);
		statusText.setText(0 == slots ? R.string.checking_communication : R.string.awaiting_communication);
	}

	public static DeviceServiceCommunicationFragment newInstance(
			EndpointDevice endpointDevice,
			RadioProtocol radioProtocol,
			InstallationLocation location,
			GPS gps,
			long evaluationIntervalStart,
			long installationModeActivation,
			boolean isInstallationModeSupported)
	{
		DeviceServiceCommunicationFragment fragment = new DeviceServiceCommunicationFragment();
		Bundle args = new Bundle();
		args.putParcelable(KEY_ENDPOINT_DEVICE, endpointDevice);
		// The protocol is stored as its converted int and rebuilt with RadioProtocol.fromValue in
		// onCreate. radioProtocol and location must not be null here.
		args.putInt(KEY_RADIO_PROTOCOL, radioProtocol.convert());
		args.putInt(KEY_LOCATION, location.ordinal());
		args.putParcelable(KEY_GPS, gps);
		args.putLong(KEY_INSTALLATION_MODE_ACTIVATION, installationModeActivation);
		args.putLong(KEY_EVALUATION_INTERVAL_START, evaluationIntervalStart);
		args.putBoolean(KEY_INSTALLATION_MODE_SUPPORTED, isInstallationModeSupported);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getContext() != null)
		{
			App app = (App) getContext().getApplicationContext();
			app.getAppDatabase().inject(this);
		}
		// The survey is started only on first creation, so a restored fragment does not start it
		// again.
		if (null == savedInstanceState)
		{
			Bundle args = getArguments();
			// All seven keys are required. newInstance always writes them; if any is missing, no
			// survey starts and only a log line is written.
			if (null != args
					&& args.containsKey(KEY_ENDPOINT_DEVICE)
					&& args.containsKey(KEY_LOCATION)
					&& args.containsKey(KEY_GPS)
					&& args.containsKey(KEY_RADIO_PROTOCOL)
					&& args.containsKey(KEY_INSTALLATION_MODE_ACTIVATION)
					&& args.containsKey(KEY_EVALUATION_INTERVAL_START)
					&& args.containsKey(KEY_INSTALLATION_MODE_SUPPORTED))
			{
				endpointDevice = args.getParcelable(KEY_ENDPOINT_DEVICE);
				final RadioProtocol radioProtocol = RadioProtocol.fromValue(args.getInt(KEY_RADIO_PROTOCOL, RadioProtocol.Wildcard.convert()));
				final InstallationLocation installationLocation = InstallationLocation.fromValue(args.getInt(KEY_LOCATION, InstallationLocation.IndoorAtFirstFloorOrAbove.convert()));
				final GPS gps = args.getParcelable(KEY_GPS);
				long installationModeActivation = args.getLong(KEY_INSTALLATION_MODE_ACTIVATION);
				long evaluationIntervalStart = args.getLong(KEY_EVALUATION_INTERVAL_START);
				boolean isInstallationModeSupported = args.getBoolean(KEY_INSTALLATION_MODE_SUPPORTED);
				// start takes evaluationIntervalStart before gps, an order different from
				// newInstance's parameters.
				presenter.start(endpointDevice, radioProtocol, installationLocation, evaluationIntervalStart, gps, installationModeActivation, isInstallationModeSupported);
			} else
			{
				AppLog.logVerbose(TAG, "Arguments are missing");
			}
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Null-checked because injection is skipped when there is no context. The survey is
		// cancelled whenever the fragment is destroyed.
		if (null != presenter)
		{
			presenter.cancel();
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		listener = null;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Paired with addListener in onResume, so a paused fragment gets no progress, result or
		// error callbacks.
		presenter.removeListener(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		Activity activity = getActivity();

		if (null == activity)
		{
			AppLog.logVerbose(TAG, "onResume, activity was null");
			return;
		}

		// Without a network, a dialog is shown and the listener is not added, so no callbacks
		// arrive until a later onResume finds a connection.
		if (!AndroidUtils.isNetworkConnected(activity))
		{
			showNoInternetDialog();
		} else
		{
			presenter.addListener(this);
		}
	}

	private void showNoInternetDialog()
	{
		InternetConnectionDialogFragment dialogFragment = new InternetConnectionDialogFragment();
		InternetConnectionDialogFragment.RetryListener dialogListener = new InternetConnectionDialogFragment.RetryListener()
		{
			@Override
			public void onRetry()
			{
			}
		};
		AppLog.logInfo(TAG, "Not connected to the internet");
		DialogManager.showInternetConnectionProblem(getActivity(), dialogFragment, dialogListener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_device_service_communication, container, false);

		progressBar = (SelvomexProgressBar) v.findViewById(R.id.progressbar);
		statusText = (TextView) v.findViewById(R.id.status_text);

		Button btn = (Button) v.findViewById(R.id.cancel_button);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Cancels the survey before finishing the activity, the same call onDestroy makes.
				presenter.cancel();
				Activity activity = getActivity();
				if (null != activity)
				{
					activity.finish();
				}
			}
		});
		//Add additional meter details
		if (null != endpointDevice)
		{
			CachedMeter meter = meterRepository.getMeterBySerialNumber(endpointDevice.serialNumber);
			if (null != meter)
			{
				((TextView) v.findViewById(R.id.meter_serial_number)).setText(meter.serialNumber);
				((TextView) v.findViewById(R.id.meter_address)).setText(meter.address);
			}
		}
		return v;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		// Throws at attach time when the host activity cannot receive the result callbacks.
		if (!(context instanceof OnServiceCommunicationListener))
		{
			throw new RuntimeException(context.toString()
					+ " must implement OnServiceCommunicationListener");
		}
		listener = (OnServiceCommunicationListener) context;
	}

	/*
	 * RadioSurveyListener
	 * ---------------------------------------------------------------------------------------------
	 */

	@Override
	public void onComplete(EndpointQualityIndicatorResponse response)
	{
		// The result goes to the host activity set in onAttach.
		listener.onQualityIndicatorReceived(response);
	}

	@Override
	public void onError(String serialNumber, DeviceCheckError error)
	{
		// The serial number from the presenter is passed on unchanged with the error.
		listener.onCommunicationError(serialNumber, error);
	}
}
