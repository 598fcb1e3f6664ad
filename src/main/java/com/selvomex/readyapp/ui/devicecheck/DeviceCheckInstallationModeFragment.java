/*
 * Switches a meter reached over a BTO or BCU into installation mode and reports how far the step
 * has got. newInstance stores the serial number and connection type name as arguments. onCreate
 * parses them, falling back to BTO, builds a KmpCommunicationDevice when a cached meter is found,
 * and asks the presenter to create a worker only on first creation. onResume registers the
 * fragment with the presenter only if the matching reader is ready, and onPause unregisters it.
 * Progress drives the bar and status text, while completion and errors are forwarded to the host
 * activity, which onAttach requires to implement the listener interface.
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

import com.selvomex.androidutils.reader.ConnectDeviceType;
import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.installation.mode.InstallationModeManager;
import com.selvomex.readyapp.installation.worker.WorkerStep;
import com.selvomex.readyapp.model.DeviceCheckError;
import com.selvomex.readyapp.model.DeviceType;
import com.selvomex.readyapp.radiosurvey.EndpointDevice;
import com.selvomex.readyapp.radiosurvey.RadioProtocol;
import com.selvomex.readyapp.ui.dialog.DialogManager;
import com.selvomex.readyapp.ui.widget.SelvomexProgressBar;
import com.selvomex.readyapp.util.ResourceStrings;
import com.selvomex.readyapp.util.TextUtils2;
import app.util.AppLog;

/**
 * A fragment that enables installation mode on the
 * connected BTO or BCU and reports its progress
 */
public class DeviceCheckInstallationModeFragment extends Fragment implements InstallationModeManager.InstallationListener
{
	private static final String TAG = "DeviceCheckSetInstallationModeFragment";

	private static final String KEY_SERIAL_NUMBER = "SERIAL_NUMBER";
	private static final String KEY_CONNECTION_TYPE = "CONNECTION_TYPE";

	/**
	 * Package-private so InstallationModeFragmentInjector can assign them. onCreate already uses
	 * presenter and meterRepository, so both must be set before its argument handling runs.
	 */
	InstallationModeManager presenter;
	ReaderManager readerManager;
	MeterRepository meterRepository;

	/**
	 * Set in onAttach and cleared in onDetach; presenter callbacks arriving while it is null are
	 * only logged.
	 */
	private OnSetDeviceCheckInstallationModeListener listener;
	private DeviceType connectionType;
	private String serialNumber;
	private SelvomexProgressBar progressBar;
	private TextView statusText;

	/**
	 * The host activity must implement this. onComplete picks the first or second callback from
	 * the presenter's isInstallationModeSupported flag.
	 */
	public interface OnSetDeviceCheckInstallationModeListener
	{
		void onInstallationModeActivated(EndpointDevice endpointDevice, RadioProtocol radioProtocol);

		void onInstallationModeUnsupported(EndpointDevice endpointDevice, RadioProtocol radioProtocol);

		void onDeviceCheckError(String serialNumber, DeviceCheckError error);
	}

	private void showBtoConnectionDialog()
	{
		AppLog.logInfo(TAG, "Not connected to BTO");
		// Skips showing the dialog when one of this type is already up, so repeated onResume calls
		// do not stack copies.
		if (!DialogManager.isShowing(DialogManager.DialogType.BTO_CONNECTION_LOST))
		{
			DialogManager.show(getActivity(), DialogManager.DialogType.BTO_CONNECTION_LOST);
		}
	}

	private void showBcuConnectionDialog()
	{
		AppLog.logInfo(TAG, "Not connected to C2 BCU");
		if (!DialogManager.isShowing(DialogManager.DialogType.BCU_C2_CONNECTION_PROBLEM))
		{
			Bundle args = new Bundle();
			args.putBoolean("close_calling_activity", true);
			DialogManager.show(getActivity(), DialogManager.DialogType.BCU_C2_CONNECTION_PROBLEM, args);
		}
	}

	public static DeviceCheckInstallationModeFragment newInstance(String serialNumber, DeviceType connectionType)
	{
		DeviceCheckInstallationModeFragment fragment = new DeviceCheckInstallationModeFragment();

		Bundle args = new Bundle();
		args.putString(KEY_SERIAL_NUMBER, serialNumber);
		// The enum name is stored so onCreate can rebuild it with valueOf. connectionType must not
		// be null, as name() is called on it.
		args.putString(KEY_CONNECTION_TYPE, connectionType.name());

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
		// The arguments are read on every creation, including after a restore. The worker is
		// created only on first creation.
		{
			Bundle args = getArguments();

			if (null != args && args.containsKey(KEY_CONNECTION_TYPE))
			{
				try
				{
					// valueOf throws for a null or unknown name, and the catch then falls back to
					// BTO. For example, "BCU" gives DeviceType.BCU, while an unrecognised string
					// gives BTO.
					connectionType = DeviceType.valueOf(args.getString(KEY_CONNECTION_TYPE));
				} catch (Exception ex)
				{
					AppLog.logError(TAG, "Invalid connection type specified", ex);
					connectionType = DeviceType.BTO;
				}
			} else
			{
				AppLog.logDebug(TAG, "Defaulting to BTO connection type");
				connectionType = DeviceType.BTO;
			}

			if (null != args && args.containsKey(KEY_SERIAL_NUMBER))
			{
				serialNumber = args.getString(KEY_SERIAL_NUMBER);
			}
			KmpCommunicationDevice communicationDevice = null;
			// With no serial number, or no cached meter for it, communicationDevice stays null and
			// the worker is created with null.
			if (!TextUtils2.isNullOrBlank(serialNumber))
			{
				CachedMeter meter = meterRepository.getMeterBySerialNumber(serialNumber);
				if (null != meter)
				{
					communicationDevice = KmpCommunicationDevice.create(meter.serialNumber, meter.encryptionKey);
				} else
				{
					AppLog.logTrace(TAG, "No cachedMeter found for: " + serialNumber);
				}
			}
			// On restore, the worker from the first creation is left in place rather than created
			// again.
			if (null == savedInstanceState)
			{
				presenter.createWorker(connectionType, communicationDevice);
			}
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
		// Paired with registerListener in onResume, so a paused fragment receives no progress or
		// result callbacks.
		presenter.unregisterListener(this);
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

		// Only the check matching connectionType runs. When it fails, a dialog is shown and the
		// fragment stays unregistered until a later onResume finds the reader ready. Any other
		// connection type registers directly.
		if (DeviceType.BTO == connectionType && !readerManager.isTypeReady(ConnectDeviceType.BTO))
		{
			showBtoConnectionDialog();
		} else if (DeviceType.BCU == connectionType && !readerManager.hasSupportedBcu())
		{
			showBcuConnectionDialog();
		} else
		{
			presenter.registerListener(this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_device_check_installation, container, false);
		progressBar = (SelvomexProgressBar) v.findViewById(R.id.progressBar);
		statusText = (TextView) v.findViewById(R.id.tv_progress_details);

		Button btn = (Button) v.findViewById(R.id.cancel_action);

		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The presenter is cancelled before the activity finishes, so the worker is told
				// to stop even if no activity is attached.
				presenter.cancel();
				Activity activity = getActivity();
				if (null != activity)
				{
					activity.finish();
				}
			}
		});
		//Add additional meter details
		if (null != serialNumber)
		{
			CachedMeter meter = meterRepository.getMeterBySerialNumber(serialNumber);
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

		// Fails at attach time instead of later at the first callback.
		if (!(context instanceof OnSetDeviceCheckInstallationModeListener))
		{
			throw new RuntimeException(context.toString()
					+ " must implement OnSetDeviceCheckInstallationModeListener");
		}
		listener = (OnSetDeviceCheckInstallationModeListener) context;
	}

	/*
	 * InstallationListener
	 * ---------------------------------------------------------------------------------------------
	 */

	@Override
	public void onProgress(int progress, WorkerStep step)
	{
		// The views are assigned only in onCreateView, so a callback arriving before that skips
		// the widget update.
		if (null != progressBar)
		{
			progressBar.setProgress(progress);
		}
		if (null != statusText)
		{
			// The worker step is mapped to a string resource id for the status line.
			statusText.setText(ResourceStrings.getConnectionStepMessageId(step));
		}
	}

	@Override
	public void onComplete(EndpointDevice endpointDevice, RadioProtocol radioProtocol, boolean isInstallationModeSupported)
	{
		if (null != listener)
		{
			if (isInstallationModeSupported)
			{
				listener.onInstallationModeActivated(endpointDevice, radioProtocol);
			} else
			{
				listener.onInstallationModeUnsupported(endpointDevice, radioProtocol);
			}
		} else
		{
			AppLog.logVerbose(TAG, "No listener!");
		}
	}

	@Override
	public void onError(DeviceCheckError error)
	{
		// The serial number comes from the arguments and may be null if none was passed to
		// newInstance.
		AppLog.logVerbose(TAG, "onError: " + error.name());
		if (null != listener)
		{
			listener.onDeviceCheckError(serialNumber, error);
		} else
		{
			AppLog.logVerbose(TAG, "No listener!");
		}
	}
}
