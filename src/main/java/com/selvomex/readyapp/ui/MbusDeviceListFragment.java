/*
 * Filters networkManager's meters through accepts and, on a tap, returns the chosen device to the
 * calling activity. newInstance stores an optional list of supported types in the arguments, and
 * onCreate reads it back; a null list disables type filtering. The click handler puts the device's
 * meterType under the "MbusDevice" extra, sets RESULT_OK and finishes the activity.
 */
package com.selvomex.readyapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.devices.DeviceType;
import com.selvomex.readyapp.devices.DiscoveredDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * List fragment which lists M-Bus meters and returns the picked one
 * to the calling activity.
 */
public class MbusDeviceListFragment extends NetworkDeviceFilterableListFragment
{
    private List<String> supportedMeterTypes = null;

    /**
     * With a null list no arguments are set, so supportedMeterTypes stays null and every type
     * passes accepts.
     */
    public static MbusDeviceListFragment newInstance(ArrayList<String> supportedMeterTypes) {
        MbusDeviceListFragment fragment = new MbusDeviceListFragment();
        if(supportedMeterTypes != null) {
            Bundle args = new Bundle();
            args.putStringArrayList("supported_meter_types", supportedMeterTypes);
            fragment.setArguments(args);
        }
        return fragment;
    }

    public MbusDeviceListFragment() {
        super(false);
    }

    @Override protected List<DiscoveredDevice> getAllDevices() {
        return networkManager.getMeters();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getContext() != null) {
            ((App) getContext().getApplicationContext()).getAppDatabase().inject(this);
        }
        if(getArguments() != null) {
            supportedMeterTypes = getArguments().getStringArrayList("supported_meter_types");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_logger_reading_bcu_select_meter_list,
                        container, false);
        return root;
    }

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id)
    {
        DiscoveredDevice dev = getDevice(position);
        if (getActivity() == null) return;

        // Only meterType is returned, whereas accepts matches the supported list against
        // deviceInfo.
        Intent mbus = new Intent().putExtra("MbusDevice", dev.meterType);
        getActivity().setResult(Activity.RESULT_OK, mbus);
        getActivity().finish();
    }

    /**
     * A device passes when it is valid, is a Meter, has a serial number and, if a list was given,
     * its deviceInfo is in that list. A valid Meter with a serial number whose deviceInfo is
     * missing from a non-null list is rejected.
     */
    @Override protected boolean accepts(DiscoveredDevice device) {
        return device.valid && device.deviceType == DeviceType.Meter && device.serialNumber != null
                && (supportedMeterTypes == null || supportedMeterTypes.contains(device.deviceInfo));
    }
}
