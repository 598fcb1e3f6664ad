/*
 * Shows the push-buttons step for one cached meter and reports confirmation to the host.
 * newInstance stores the CachedMeter as a Serializable argument, and onCreate injects the
 * repository and reads the meter back. onCreateView picks a two-button or three-button
 * illustration from the model that resolveMeterType derives from the meter's type strings, then
 * shows the serial number and address from a fresh repository lookup. The OK button calls
 * onPushButtonsConfirmed on the listener, which onAttach takes from the host and onDetach clears.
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

import androidx.fragment.app.Fragment;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.cache.MeterRepository;

import app.telegram.decode.MeterModelParser;
import app.devices.MeterModel;

import javax.inject.Inject;

public class DeviceCheckPushButtonsFragment extends Fragment {

	/**
	 * Bundle key under which the CachedMeter travels as a Serializable.
	 */
	private static final String ARG_CACHED_METER = "cached_meter";

	@Inject
	MeterRepository meterCache;

	public interface OnDeviceCheckPushButtonsListener {
		void onPushButtonsConfirmed();
	}

	private OnDeviceCheckPushButtonsListener listener;

	private CachedMeter meter;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param meter CachedMeter
	 * @return A new instance of fragment DeviceCheckPushButtonsFragment.
	 */
	public static DeviceCheckPushButtonsFragment newInstance(CachedMeter meter) {
		DeviceCheckPushButtonsFragment fragment = new DeviceCheckPushButtonsFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable(ARG_CACHED_METER, meter);
		fragment.setArguments(bundle);
		return fragment;
	}

	public DeviceCheckPushButtonsFragment() {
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
		if (bundle != null && bundle.containsKey(ARG_CACHED_METER)) {
			meter = (CachedMeter) bundle.getSerializable(ARG_CACHED_METER);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Any host that does not implement the listener makes attachment fail with a
		// RuntimeException.
		if (context instanceof OnDeviceCheckPushButtonsListener) {
			listener = (OnDeviceCheckPushButtonsListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnDeviceCheckPushButtonsListener");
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

		View view = inflater.inflate(R.layout.fragment_device_check_push_buttons, container, false);

		Button okButton = view.findViewById(R.id.ok_button);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			listener.onPushButtonsConfirmed();
			}
		});

		ImageView illustrationView = view.findViewById(R.id.button_press_illustration);
		// The four models in the first group get the three-button picture. Every other result,
		// including Unknown and any model not listed, gets the two-button picture.
		switch(resolveMeterType(meter)) {
			case Multical603:
			case Multical803:
			case Multical603M:
			case Multical803M:
				illustrationView.setImageResource(R.drawable.ic_meter_3_buttons);
				break;
			case Multical403:
			case FlowIQGateway:
			case Unknown:
			default:
				illustrationView.setImageResource(R.drawable.ic_meter_2_buttons);
				break;
		}

		// The displayed values come from a new repository lookup by serial number, not from the
		// meter passed in the arguments.
		if (meter.serialNumber != null ) {
			CachedMeter cachedMeter = meterCache.getMeterBySerialNumber(meter.serialNumber);
			if (cachedMeter != null) {
				TextView serialNumberView = view.findViewById(R.id.meter_serial_number);
				serialNumberView.setText(cachedMeter.serialNumber);

				TextView addressView = view.findViewById(R.id.meter_address);
				addressView.setText(cachedMeter.address);
			}
		}

		return view;
	}

	/**
	 * Parses internalMeterType first and parses meterType only when that gives Unknown and
	 * meterType is non-null. Example: an internal type that parses to Unknown plus a meterType
	 * that parses to a listed model returns that model; if both give Unknown, Unknown is returned.
	 */
	private MeterModel resolveMeterType(CachedMeter meter) {
		MeterModel deviceType = MeterModelParser.parseModel(meter.internalMeterType);
		if (deviceType == MeterModel.Unknown && meter.meterType != null) {
			deviceType = MeterModelParser.parseModel(meter.meterType);
		}
		return deviceType;
	}
}
