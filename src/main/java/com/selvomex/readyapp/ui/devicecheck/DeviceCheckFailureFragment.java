/*
 * Shows why a device check failed and offers retry, re-evaluation or dismissal to the host.
 * newInstance stores the serial number, the DeviceCheckError and the installation-mode timestamp
 * in the arguments, and onCreate reads them back after injecting the repository. onCreateView
 * decides which buttons to show from the error, displays the cached meter details and a message
 * from MeterErrorMessages, and forwards button clicks to the listener taken from the host in
 * onAttach. The re-evaluate button depends on TimeUtil.isNotExpired for the stored timestamp.
 */
package com.selvomex.readyapp.ui.devicecheck;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.installation.TimeUtil;
import com.selvomex.readyapp.model.DeviceCheckError;
import com.selvomex.readyapp.ui.syncerrors.MeterErrorMessages;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.utils.ui.ViewEnablingUtils;

import javax.inject.Inject;

public class DeviceCheckFailureFragment extends Fragment {

	@Inject
	MeterRepository meterCache;

	private OnDeviceCheckFailureListener listener;

	private String serialNumber;
	private DeviceCheckError error;
	/**
	 * Epoch milliseconds from the host, or 0 when installation mode was never activated.
	 */
	private long installationModeTimestamp = 0;

	public DeviceCheckFailureFragment() {
	}

	public static DeviceCheckFailureFragment newInstance(String serialNumber, DeviceCheckError error,
	                                                     long installationModeTimestamp) {
		DeviceCheckFailureFragment fragment = new DeviceCheckFailureFragment();
		Bundle args = new Bundle();
		args.putString("SERIAL_NUMBER", serialNumber);
		args.putSerializable("DEVICE_CHECK_ERROR", error);
		args.putLong("installationModeActivationTimestamp", installationModeTimestamp);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((App) getContext().getApplicationContext()).getAppDatabase().inject(this);
		// A missing serial number becomes "", and a missing error reads as null.
		serialNumber = getArguments().getString("SERIAL_NUMBER", "");
		error = (DeviceCheckError) getArguments().get("DEVICE_CHECK_ERROR");
		installationModeTimestamp = getArguments().getLong("installationModeActivationTimestamp", 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_device_check_failure, container, false);

		Button retryButton = view.findViewById(R.id.retry_button);
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onRetryRequested(serialNumber, error);
			}
		});
		Button reEvaluateButton = view.findViewById(R.id.re_evaluate_meter_button);
		// For these two errors, re-evaluation replaces retry. Every other error shows only retry
		// and OK.
		if (error == DeviceCheckError.NO_DATA_RECEIVED || error == DeviceCheckError.NOT_ENOUGH_DATA) {
			reEvaluateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Expiry is checked again at click time because the screen can stay open past
					// the point checked when the view was built. A stale click shows a toast and
					// dims the button.
					if (TimeUtil.isNotExpired(installationModeTimestamp)) {
						listener.onReEvaluateRequested();
					} else {
						Toast.makeText(getContext(), R.string.installation_mode_expired, Toast.LENGTH_LONG).show();
						ViewEnablingUtils.disableDimmed(reEvaluateButton);
					}
				}
			});

			// The button starts dimmed when the timestamp already counts as expired, for example 0
			// from an unsupported installation mode.
			if (!TimeUtil.isNotExpired(installationModeTimestamp)) {
				ViewEnablingUtils.disableDimmed(reEvaluateButton);
			}
			retryButton.setVisibility(View.GONE);
			reEvaluateButton.setVisibility(View.VISIBLE);
		} else {
			reEvaluateButton.setVisibility(View.GONE);
		}

		Button okButton = view.findViewById(R.id.ok_button);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onDismissed();
			}
		});
		
		// The meter text views are filled only when the repository knows the serial number; the
		// empty default serial number is looked up as well.
		CachedMeter meter = meterCache.getMeterBySerialNumber(serialNumber);
		if (meter != null) {
			TextView serialNumberView = view.findViewById(R.id.meter_serial_number);
			serialNumberView.setText(meter.serialNumber);

			TextView addressView = view.findViewById(R.id.meter_address);
			addressView.setText(meter.address);
		}

		TextView errorMessage = view.findViewById(R.id.error_message);
		errorMessage.setText(getErrorMessage(error));

		ImageView imageView = view.findViewById(R.id.image_failed_device);
		// The failure image is hidden only for DeviceCheckError.NONE.
		imageView.setVisibility(error == DeviceCheckError.NONE ? View.GONE : View.VISIBLE);

		return view;
	}

	private String getErrorMessage(DeviceCheckError error) {
		// Returns null when getContext() is null, which leaves the message view blank.
		if (getContext() == null) {
			return null;
		}
		return MeterErrorMessages.getErrorMessage(getContext(), error);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Any host that does not implement the listener makes attachment fail with a
		// RuntimeException.
		if (context instanceof OnDeviceCheckFailureListener) {
			listener = (OnDeviceCheckFailureListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnDeviceCheckFailureListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Drops the reference to the host so the fragment holds no activity after detaching.
		listener = null;
	}

	public interface OnDeviceCheckFailureListener {
		void onRetryRequested(String serialNumber, DeviceCheckError error);
		void onReEvaluateRequested();
		void onDismissed();
	}
}
