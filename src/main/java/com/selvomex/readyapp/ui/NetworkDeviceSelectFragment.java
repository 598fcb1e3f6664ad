/*
 * Filterable device list used both to pick a partner device and to browse the network. The list
 * shows devices of the source type. When a deviceId argument is given, onActivityCreated looks up
 * the device on the other side of the link as selectedDevice, and accepts then hides entries that
 * cannot take it or already hold it. Tapping a row returns the pick to the calling activity:
 * directly for meter-to-bridge picks, otherwise after a confirmation dialog. With nothing
 * selected, a tap opens the tapped device's own screen instead.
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
import com.selvomex.readyapp.devices.NetworkManager;
import com.selvomex.readyapp.ui.dialog.DialogManager;
import com.selvomex.readyapp.ui.dialog.OkCancelDialogFragment.OkCancelListener;
import com.selvomex.readyapp.ui.infrastructure.InfrastructureActivity;

import app.meter.reader.model.DeviceAddress;
import app.meter.reader.model.ExtendedRecord;
import app.meter.reader.model.RecordSlots;

import java.util.ArrayList;
import java.util.List;

public class NetworkDeviceSelectFragment extends NetworkDeviceFilterableListFragment {
    private DeviceType sourceDeviceType = DeviceType.Meter;
    private DeviceType targetDeviceType = DeviceType.Repeater;
    /**
     * Stays null when no deviceId was given or networkManager was unset, which puts accepts and
     * onListItemClick into browsing mode.
     */
    private DiscoveredDevice selectedDevice = null;

    public NetworkDeviceSelectFragment() {
        super(true);
    }

    /**
     * Device types travel as enum ordinals and are decoded with DeviceType.values() in
     * onActivityCreated. Example: newInstance(Repeater, Repeater, "M1") lists repeaters and treats
     * meter M1 as the device being placed.
     */
    public static NetworkDeviceSelectFragment newInstance(DeviceType sourceDeviceType, DeviceType targetDeviceType, String meterId) {
        NetworkDeviceSelectFragment fragment = new NetworkDeviceSelectFragment();
        Bundle args = new Bundle();
        args.putInt("deviceType", sourceDeviceType.ordinal());
        args.putInt("target_device_type", targetDeviceType.ordinal());
        args.putString("deviceId", meterId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected List<DiscoveredDevice> getAllDevices() {
        List<DiscoveredDevice> list = new ArrayList<>();
        if (sourceDeviceType == DeviceType.Repeater){
            list = networkManager.getRepeaters();
        }else if (sourceDeviceType == DeviceType.READy4GBridge){
            list = networkManager.getBridges();
        }else if (sourceDeviceType == DeviceType.Meter){
            list = networkManager.getMeters();
        }
        return list;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getArguments() != null) {
            // A missing deviceType key decodes to the first DeviceType constant, and a missing
            // target key falls back to Repeater.
            sourceDeviceType = DeviceType.values()[getArguments().getInt("deviceType", 0)];
            targetDeviceType = DeviceType.values()[getArguments().getInt("target_device_type", DeviceType.Repeater.ordinal())];
        }else{
            sourceDeviceType = DeviceType.Meter;
            targetDeviceType = DeviceType.Repeater;
        }

        String deviceId = getArguments() != null ? getArguments().getString("deviceId") : null;
        // The lookup is skipped while networkManager is null, which leaves selectedDevice null.
        if(networkManager != null) {
            if (deviceId != null){
                // The deviceId names the device on the other end of the link. When repeaters or
                // bridges are listed, it is a meter. When meters are listed, it is a bridge or a
                // repeater, chosen by the target type.
                if(sourceDeviceType == DeviceType.Repeater || sourceDeviceType == DeviceType.READy4GBridge){
                    selectedDevice = networkManager.getMeter(deviceId);
                }else if(sourceDeviceType == DeviceType.Meter){
                    if (targetDeviceType == DeviceType.READy4GBridge){
                        selectedDevice = networkManager.getBridge(deviceId);
                    }else{
                        selectedDevice = networkManager.getRepeater(deviceId);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection through the application's database object happens here, and onCreate precedes
        // onActivityCreated, which uses networkManager.
        if(getContext() != null){
            ((App) getContext().getApplicationContext()).getAppDatabase().inject(this);
        }
    }

    @Override
    protected boolean accepts(DiscoveredDevice device) {
        if(selectedDevice != null){
            if(sourceDeviceType == DeviceType.Repeater){
                // Repeater entries must carry ExtendedRecord addresses, because the cast fails for
                // any other type. A repeater with no remaining slots, or one already containing
                // the selected meter, is hidden.
                DeviceAddress repeaterAddress = device.meterType;

                ExtendedRecord repeater = (ExtendedRecord) repeaterAddress;
                if(repeater.remainingSlots() <= 0){
                    return false;
                }

                if(networkManager.getRepeatersContaining(selectedDevice.serialNumber).contains(device)){
                    return false;
                }
            }else if(sourceDeviceType == DeviceType.READy4GBridge){
                // A bridge needs a free slot and infrastructure known under its label, and must
                // not already contain the selected meter.
                DeviceAddress bridgeAddress = device.meterType;

                RecordSlots bridge = (RecordSlots) bridgeAddress;
                if(bridge.remainingSlots() <= 0){
                    return false;
                }

                if(!networkManager.hasInfrastructure(bridgeAddress.label)){
                    return false;
                }

                if(networkManager.getBridgesContaining(selectedDevice.serialNumber).contains(device)){
                    return false;
                }
            }else if(sourceDeviceType == DeviceType.Meter){
                // When meters are listed for a repeater target, meters the selected repeater
                // already records are hidden. For a bridge target, meters that networkManager
                // reports as on a bridge are hidden.
                if(targetDeviceType == DeviceType.Repeater && NetworkManager.hasMeterInRepeater((ExtendedRecord) selectedDevice.meterType, device.serialNumber)){
                    return false;
                }
                if(targetDeviceType == DeviceType.READy4GBridge && networkManager.hasMeterOnBridge(device.serialNumber)){
                    return false;
                }
            }
        }else{
            // In browsing mode, slot-bearing devices without known infrastructure are hidden and
            // everything else is shown.
            if (device.meterType instanceof RecordSlots){
                if(!networkManager.hasInfrastructure(device.meterType.label)){
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_network_devices, container, false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        DiscoveredDevice device = getDevice(position);

        if(getActivity() == null){
            return;
        }

        // Meter-to-bridge picks return at once with RESULT_OK and no confirmation
        // dialog.
        if(sourceDeviceType == DeviceType.Meter && targetDeviceType == DeviceType.READy4GBridge){
            getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("deviceId", device.serialNumber).putExtra("mbusdevice", device.meterType));
            getActivity().finish();
        }else{
            // Both message branches pass the meter id first and the repeater id second. Example:
            // source Repeater with selected meter M1, tapping repeater R7, gives format(M1, R7),
            // and source Meter with selected R7, tapping M1, gives the same. For a bridge source
            // the message stays empty.
            if (selectedDevice != null){
                String selectedDeviceId = selectedDevice.serialNumber;
                String message = "";
                if(sourceDeviceType == DeviceType.Repeater){
                    message = String.format(getString(R.string.repeater_confirm_add_meter), selectedDeviceId, device.serialNumber);
                }else if(sourceDeviceType == DeviceType.Meter){
                    message = String.format(getString(R.string.repeater_confirm_add_meter), device.serialNumber, selectedDeviceId);
                }

                DialogManager.showOkCancelDialog(getActivity().getSupportFragmentManager(), getString(R.string.add_to_repeater), message, new OkCancelListener() {
                    @Override
                    public void onOkClicked() {
                        // The dialog can outlive the activity, so the activity is checked again
                        // before the result is set.
                        if(getActivity() == null){
                            return;
                        }
                        // Same extras as the direct bridge path: the tapped serial under deviceId
                        // and its address under mbusdevice.
                        getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("deviceId", device.serialNumber).putExtra("mbusdevice", device.meterType));
                        getActivity().finish();
                    }

                    // Cancelling leaves the list open and returns nothing.
                    @Override
                    public void onCancelClicked() {
                    }
                });
            }else{
                // Browsing mode opens the detail screen for the tapped device's type; any other
                // type does nothing.
                if (device.deviceType == DeviceType.Repeater){
                    Intent intent = new Intent(getActivity(), NetworkDeviceViewActivity.class);
                    intent.putExtra("repeater_id", device.serialNumber);
                    startActivity(intent);
                }else if (device.deviceType == DeviceType.Meter){
                    Intent intent = new Intent(getActivity(), NetworkDeviceViewActivity.class);
                    intent.putExtra("meter_id", device.serialNumber);
                    // Only the meter screen receives the target type, passed as an ordinal.
                    intent.putExtra("target_device_type", targetDeviceType.ordinal());
                    startActivity(intent);
                }else if (device.deviceType == DeviceType.READy4GBridge){
                    Intent intent = new Intent(getActivity(), InfrastructureActivity.class);
                    intent.putExtra("infrastructure_id", device.serialNumber);
                    startActivity(intent);
                }
            }
        }
    }
}
