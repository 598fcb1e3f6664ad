/*
 * Shows the close-up-installation screen for one meter and reports confirmation to the host.
 * newInstance stores the serial number in the arguments, onCreate injects the repository and reads
 * the serial number back, and onCreateView fills in the meter's serial number and address from the
 * repository. The OK button calls onCloseUpConfirmed on the listener, which onAttach takes from
 * the hosting context and clears in onDetach.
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

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.cache.MeterRepository;

import javax.inject.Inject;

public class DeviceCheckCloseUpFragment extends Fragment {

	private static final String ARG_SERIAL_NUMBER = "serial_number";

	@Inject
	MeterRepository meterCache;

	public interface OnDeviceCheckCloseUpListener {
		void onCloseUpConfirmed();
	}

	private OnDeviceCheckCloseUpListener listener;

	private String serialNumber;
	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param serialNumber Serial number.
	 * @return A new instance of fragment DeviceCheckCloseUpFragment.
	 */
	public static DeviceCheckCloseUpFragment newInstance(String serialNumber) {
		// A null serial number is stored as-is. onCreateView then skips the meter lookup.
		DeviceCheckCloseUpFragment fragment = new DeviceCheckCloseUpFragment();
		Bundle bundle = new Bundle();
		bundle.putString(ARG_SERIAL_NUMBER, serialNumber);
		fragment.setArguments(bundle);
		return fragment;
	}

	public DeviceCheckCloseUpFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Injection only happens when getContext() is non-null. Otherwise meterCache stays unset.
		if (getContext() != null) {
			((App) getContext().getApplicationContext()).getAppDatabase()
					.inject(this);
		}

		Bundle bundle = getArguments();
		if (bundle != null && bundle.containsKey(ARG_SERIAL_NUMBER)) {
			serialNumber = bundle.getString(ARG_SERIAL_NUMBER);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Any host that does not implement the listener makes attachment fail with a
		// RuntimeException.
		if (context instanceof OnDeviceCheckCloseUpListener) {
			listener = (OnDeviceCheckCloseUpListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnDeviceCheckCloseUpListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Drops the reference to the host so the fragment holds no activity after detaching.
		listener = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_device_check_close_installation, container, false);

		Button okButton = view.findViewById(R.id.ok_button);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			listener.onCloseUpConfirmed();
			}
		});

		// The meter details are filled only when a serial number was given and the repository
		// finds it. Otherwise the text views keep their layout defaults.
		if (serialNumber != null ) {
			CachedMeter meter = meterCache.getMeterBySerialNumber(serialNumber);
			if (meter != null) {
				TextView serialNumberView = view.findViewById(R.id.meter_serial_number);
				serialNumberView.setText(meter.serialNumber);

				TextView addressView = view.findViewById(R.id.meter_address);
				addressView.setText(meter.address);
			}
		}

		return view;
	}
}
