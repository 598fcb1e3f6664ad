/*
 * Shows a list of nearby Bluetooth reader devices, filtered by the requested ConnectDeviceType,
 * and connects to the one the user taps. startScan checks location, Bluetooth and permission, then
 * starts discovery; found readers arrive through connectionListener.onDeviceChanged and go into
 * deviceAdapter, and connectionListener.onReady ends the scan. A tap made during a scan is parked
 * in pendingDevice and connected once the scan ends. readerCallback and bcuCallback close the
 * connecting dialog and react to the outcome. The three listeners are registered in onResume and
 * removed in onPause, so callbacks only reach the fragment while it is resumed.
 */
package com.selvomex.readyapp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.selvomex.androidutils.bcumanager.BcuDeviceCallbacks;
import com.selvomex.androidutils.reader.ConnectDeviceType;
import com.selvomex.androidutils.reader.ConnectionListener;
import com.selvomex.androidutils.reader.ReaderDevice;
import com.selvomex.androidutils.reader.ReaderDeviceCallback;
import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.ui.dialog.DialogManager;
import com.selvomex.readyapp.util.AndroidUtils;

import common.core.app.BcuSupport;
import app.location.LocationService;
import app.util.AppLog;
import app.util.PermissionHelper;
import app.telegram.model.KmpPacket;
import telegram.TelegramSnapshot;

import java.util.List;

public class DeviceListFragment extends ListFragment {

    private ProgressDialog connectProgressDialog;
    /**
     * The list filter and the title choice: Unknown accepts every device type that addDevice lets
     * through, while BCU or BTO accepts only that type.
     */
    private ConnectDeviceType connectDeviceType;
    ReaderManager readerManager;

    LocationService locationHelper;

    /**
     * This flag is the fragment's own state, separate from readerManager.isAnyDeviceConnected(). startScan
     * sets it, and onScanFinished and onPause clear it.
     */
    public boolean scanning = false;
    /**
     * onPause copies scanning here so onResume can restart the scan once; onResume clears it after use.
     */
    private boolean resumeScanAfterPause = false;

    private App app;

    private ArrayAdapter<ReaderDevice> deviceAdapter;
    private TextView emptyView;

    /**
     * A device the user tapped while a scan was running; it is connected and cleared when the scan
     * ends or a connection attempt fails.
     */
    private ReaderDevice pendingDevice = null;
    /**
     * The name shown in the connecting dialog; it is kept across pause and instance saves so
     * onResume can show the dialog again with the same text, and it falls back to the generic
     * device string while empty.
     */
    private String connectingDeviceName = "";


    /**
     * Connection outcomes for a device in the list, registered only between onResume and onPause.
     */
    private final ReaderDeviceCallback readerCallback = new ReaderDeviceCallback() {

        @Override
        public void onDeviceUpdated(ReaderDevice readerDevice) {
            // The list holds its own ReaderDevice objects, so the updated object is put in place
            // of the old one by address before the redraw.
            replaceDevice(readerDevice);
            deviceAdapter.notifyDataSetChanged();
        }

        @Override
        public void onDeviceConnectionChanged(ReaderDevice readerDevice, boolean success) {

            if (success) {
                dismissProgressDialog();
            } else {
                // Failure path: the row is refreshed and the parked tap, if any, gets its turn now
                // that the link is free.
                replaceDevice(readerDevice);
                deviceAdapter.notifyDataSetChanged();
                // A pending device is set if a connect attempt was made while a scan was active, so we will connect now
                if (pendingDevice != null) {
                    connectToDevice(pendingDevice);
                    pendingDevice = null;
                }
            }
        }

        @Override
        public void onDeviceFailed(ReaderDevice readerDevice) {
            // Unable to connect
            dismissProgressDialog();

            Toast.makeText(
                    getActivity(),
                    String.format(
                            getString(R.string.connection_failed_toast),
                            readerDevice.getDeviceTypeString(getContext())),
                    Toast.LENGTH_SHORT).show();
        }

        // Although named for retrying, this path is handled as a successful connection: the dialog
        // closes, a connected toast shows, and all devices known to readerManager are merged into
        // the list.
        @Override
        public void onDeviceRetrying(ReaderDevice readerDevice) {
            // Connected
            dismissProgressDialog();
            String msg = String.format(getString(R.string.connected_toast),
                    readerDevice.getDeviceTypeString(getContext()));
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();

            addReaderDevices();
            deviceAdapter.notifyDataSetChanged();

            // When the screen was opened with requestCode 9864 in its intent, it reports RESULT_OK
            // and closes right after the connect; any other value, or none (read as 0), keeps the
            // list open.
            Intent i = getActivity().getIntent();
            int requestCode = i.getIntExtra("requestCode", 0);

            if (requestCode == 9864) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        }

        @Override
        public void onFrameSent(ReaderDevice readerDevice, byte[] data, TelegramSnapshot snapshot) {
        }

        @Override
        public void onFrameReceived(ReaderDevice key, byte[] telegramData, KmpPacket kmpPacket) {
        }

        @Override
        public void onDeviceLost(ReaderDevice device) {}
    };

    /**
     * Two of the BCU steps, prepareDevice and rejectFirmware, close the connecting dialog and open
     * BcuFirmwareUpdateActivity for the device; the other steps do nothing here.
     */
    private final BcuDeviceCallbacks bcuCallback = new BcuDeviceCallbacks() {
        @Override
        public void reportProgress(ReaderDevice device, int size) {

        }

        @Override
        public void prepareDevice(ReaderDevice device) {
            dismissProgressDialog();

            // The device is passed by address under "device_address", and FLAG_ACTIVITY_CLEAR_TOP
            // reuses an existing instance of that activity by clearing what sits above it.
            Intent intent = new Intent(app.getApplicationContext(), BcuFirmwareUpdateActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("device_address", device.getAddress());
            startActivity(intent);
        }
        @Override
        public void startFirmwareUpload(ReaderDevice readerDevice) {
        }

        @Override
        public void rejectFirmware(ReaderDevice device) {
            dismissProgressDialog();

            Intent intent = new Intent(app.getApplicationContext(), BcuFirmwareUpdateActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("device_address", device.getAddress());
            startActivity(intent);
        }

        @Override
        public void finishUpload(ReaderDevice readerDevice) {
        }

        @Override
        public void resetDevice(ReaderDevice readerDevice) {

        }
    };

    /**
     * Scan events: onDeviceChanged feeds each discovered reader into addDevice, and onReady marks
     * the end of the scan.
     */
    private final ConnectionListener connectionListener = new ConnectionListener() {
        // Resets the title, spinner and menu that startScan changed, and clears scanning so later
        // taps connect at once.
        @Override
        public void onReady() {
            ((BaseActivity) getActivity()).setActionBarTitle(getSelectTitle(connectDeviceType));
            scanning = false;
            getActivity().setProgressBarIndeterminateVisibility(false);
            getActivity().invalidateOptionsMenu();

            // With rows present, the parked tap is connected; connectToDevice returns quietly when
            // pendingDevice is null, so a scan with no tap is harmless.
            if (deviceAdapter.isEmpty()) {
                emptyView.setText(R.string.no_devices_found);
            } else {
                // Connect to a device that was selected while the scan was active
                connectToDevice(pendingDevice);
                pendingDevice = null;
            }
        }

        @Override
        public void onDeviceChanged(ReaderDevice device) {
            addDevice(device);
        }
    };

    /**
     * Closes the reader manager along with the fragment; because of setRetainInstance this runs
     * when the fragment is really destroyed, not on rotation.
     */
    @Override
    public void onDestroy() {
        if (readerManager != null) {
            readerManager.close();
        }
        super.onDestroy();
    }

    /**
     * restartServiceIfConnected empties the list before the scan; connected devices from
     * readerManager are then added back, so they stay visible while others are rediscovered.
     */
    public void startScan(boolean restartServiceIfConnected) {

        // From Android 9 (P) the location toggle is checked first, and the scan stops here with a
        // dialog when it is off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !locationHelper.isLocationEnabled()) {
            emptyView.setText(R.string.location_not_enabled);

            // Show dialog
            showLocationDisabledDialog();

            return;
        }

        emptyView.setText(R.string.searching_please_wait);

        // The text is set before this guard, so a second call during a scan refreshes the message
        // without starting a second discovery.
        if (scanning) {
            return;
        }

        if (readerManager == null) {
            return;
        }

        if (isBluetoothUnavailable())
            return;

        if (!PermissionHelper.requestLocationPermission(getActivity())) {
            return;
        }

        emptyView.setText(R.string.searching_please_wait);
        getActivity().setProgressBarIndeterminateVisibility(true);
        getActivity().setTitle(getString(R.string.scanning));
        scanning = true;

        // deviceAdapter is built in onCreate, so this check only matters if startScan runs before
        // that.
        if (deviceAdapter != null) {
            if (restartServiceIfConnected) {
                deviceAdapter.clear();
            }
            if (readerManager.isAnyDeviceConnected())
                addReaderDevices();
        }

        // Update the option menu
        getActivity().invalidateOptionsMenu();

        // The reader service is stopped before discovery begins, and the system-wide default
        // Bluetooth adapter runs the discovery itself.
        readerManager.stopService();
        // Readers found by the discovery reach the list through the transport (onDeviceChanged),
        // and its end through onReady.
        BluetoothAdapter.getDefaultAdapter().startDiscovery();
    }

    @Override
    public void onPause() {
        // Remember whether a scan was running, then clear the flag. Listeners are removed so
        // callbacks stop touching this view. The dialog is closed here and onResume re-shows it while
        // the service is busy.
        resumeScanAfterPause = scanning;
        scanning = false;

        if (readerManager != null) {
            readerManager.removeConnectionListener(readerCallback);
            readerManager.removeBcuListener(bcuCallback);
            readerManager.removeReaderListener(connectionListener);
        }

        // Remove loading spinner
        dismissProgressDialog();

        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
        if (readerManager != null) {

            // Register the same three listeners onPause removes.
            readerManager.addConnectionListener(readerCallback);
            readerManager.removeBcuListenerOrAdd(bcuCallback);
            readerManager.addReaderListener(connectionListener);
            deviceAdapter.notifyDataSetChanged();
            getActivity().invalidateOptionsMenu();

            // Restarts a scan that onPause cut off, once; the flag is cleared first so the
            // startScan call cannot repeat it.
            if (resumeScanAfterPause) {
                resumeScanAfterPause = false;
                AppLog.logInfo("DeviceListFragment", "App resumed after pause while scan was active, restarting scan");
                startScan(false);
            }

            // Remove the dialog if the service is no longer busy, otherwise show it again
            if (connectProgressDialog != null && !readerManager.isServiceBusy()) {

                // The service finished while the fragment was paused, so the stale dialog goes and
                // rows are redrawn to show the new connection state.
                dismissProgressDialog();
                deviceAdapter.notifyDataSetChanged();
            } else if (readerManager.isServiceBusy()) {

                // Rebuilds the dialog that onPause closed, reusing the saved name; an empty name
                // means none was saved, so the generic device string is used.
                String deviceTypeStr = (connectingDeviceName.equals("")) ? getString(R.string.device) : connectingDeviceName;
                showConnectingDialog(deviceTypeStr);
            }
            ((BaseActivity)getActivity()).setActionBarTitle(getSelectTitle(connectDeviceType));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The key must match the one read back in onActivityCreated.
        savedInstanceState.putString("CONNECT_TO_DEVICE_DIALOG_DEVICE_TYPE", connectingDeviceName);
    }

    private void showConnectingProgress(ReaderDevice device)
    {
        showConnectingDialog(device.getDeviceTypeString(getContext()));
    }


    /**
     * Safe to call with no dialog open; every success, failure and BCU path goes through here.
     */
    private void dismissProgressDialog() {

        AndroidUtils.dismissDialog(connectProgressDialog);
        // Nulling the field lets onResume tell that no dialog is open.
        connectProgressDialog = null ;
    }

    /**
     * Goes through addDevice, so type filters and the address check still apply and devices
     * already listed are not added twice.
     */
    private void addReaderDevices() {

        List<ReaderDevice> devices = readerManager.getDevices();
        for (ReaderDevice device : devices)
        {
            addDevice(device);
        }
    }

    /**
     * Returns true and starts the user-facing step when Bluetooth can't be used: a not-supported
     * dialog when the device has no adapter, or the system enable request when it is off.
     */
    private boolean isBluetoothUnavailable() {

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if(adapter == null) {

            DialogManager.show(getActivity(), DialogManager.DialogType.BLUETOOTH_NOT_SUPPORTED);
            return true;
        }

        if (!adapter.isEnabled()) {

            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Request code 1 is the one onActivityResult checks to start a scan after the user
            // turns Bluetooth on.
            startActivityForResult(intent, 1);

            return true;
        }

        return false;
    }

    private void showLocationDisabledDialog() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_dialog_alert_holo_light);
        builder.setTitle(R.string.location_not_enabled);
        builder.setMessage(R.string.location_not_enabled_message);

        builder.setPositiveButton(getString(R.string.open_location_settings), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DeviceListFragment.this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The dialog can't be cancelled by the user, so only dismissProgressDialog closes it; the name
     * is stored first so onResume and onSaveInstanceState can use it.
     */
    private void showConnectingDialog(String deviceType) {

        connectingDeviceName = deviceType;
        String message = String.format(getString(R.string.connecting_to_device), deviceType);
        connectProgressDialog = new ProgressDialog(getActivity());
        connectProgressDialog.setTitle(message);
        connectProgressDialog.setMessage(getString(R.string.please_wait));
        connectProgressDialog.setCancelable(false);
        connectProgressDialog.setIndeterminate(true);
        connectProgressDialog.show();
    }

    /**
     * Changing the type empties the list, since rows of the old type no longer pass addDevice's
     * filter; deviceAdapter must already exist, which onCreate guarantees.
     */
    public void setConnectDeviceType(ConnectDeviceType deviceType) {

        if (connectDeviceType != deviceType) {
            deviceAdapter.clear();
            deviceAdapter.notifyDataSetChanged();
        }

        connectDeviceType = deviceType;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // The launching intent picks the filter: "BCU" or "BTO" selects that type, and a missing
        // or other value selects Unknown, which shows every type.
        String deviceTypeExtra = getActivity().getIntent().getStringExtra("ConnectDeviceType");
        if (deviceTypeExtra != null && deviceTypeExtra.equals("BCU")) {
            setConnectDeviceType(ConnectDeviceType.BCU);
        } else if (deviceTypeExtra != null && deviceTypeExtra.equals("BTO")) {
            setConnectDeviceType(ConnectDeviceType.BTO);
        } else {
            setConnectDeviceType(ConnectDeviceType.Unknown);
        }

        // Called only for its side effect of prompting the user; the result is ignored because
        // startScan checks Bluetooth again itself.
        isBluetoothUnavailable();

        // The first scan starts here only when requestLocationPermission returns true.
        if (PermissionHelper.requestLocationPermission(getActivity())) {
            startScan(false);
        }

        // Show device details on long click
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // A long click shows details without connecting; BCU rows add firmware, unit type,
                // battery level and whether that unit type is in the C2 and instant-connect sets
                // of BcuSupport.
                ReaderDevice device = deviceAdapter.getItem(position);
                if (device != null) {
                    if (device.getDeviceType() == ConnectDeviceType.BCU) {
                        boolean supportsC2 = BcuSupport.c2UnitTypes.contains(device.bcuUnitType);
                        boolean instantConnect = BcuSupport.instantConnectUnitTypes.contains(device.bcuUnitType);
                        Toast.makeText(getActivity(),
                                "Type: " + device.getDeviceTypeString(getContext())
                                + "\nAddress: " + device.getAddress()
                                + "\nFirmware: v" + device.bcuFirmwareVersion
                                + " (" + device.bcuUnitType + ")\nBattery: " + device.bcuBatteryLevel
                                + "%\nSupports C2: " + (supportsC2 ? "Yes" : "No")
                                + (instantConnect ? " (Instant Connect)" : ""),
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(),
                                "Type: " + device.getDeviceTypeString(getContext()) + "\nAddress: " + device.getAddress(),
                                Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            }
        });
    }

    /**
     * Injection runs before anything reads readerManager or locationHelper, neither of which this
     * class assigns itself.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ((App) getContext().getApplicationContext()).getAppDatabase().inject(this);

        // Restores the dialog name written by onSaveInstanceState under the same key.
        if (savedInstanceState != null) {
            connectingDeviceName = savedInstanceState.getString("CONNECT_TO_DEVICE_DIALOG_DEVICE_TYPE");
        }

        // Row views are inflated from listitem_device, since the adapter gets 0 as its resource
        // and getView is overridden to build each row.
        deviceAdapter = new ArrayAdapter<ReaderDevice>(getActivity(), 0)
        {
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // Re-use the row view if possible
                if(convertView == null)
                {
                    convertView = getActivity().getLayoutInflater()
                            .inflate(R.layout.listitem_device, parent, false);
                }

                ImageView imageGroup = (ImageView) convertView.findViewById(R.id.image_group_icon);
                TextView textName    = (TextView) convertView.findViewById(R.id.deviceName);
                ImageView imageChecked = (ImageView) convertView.findViewById(R.id.image_checked_icon);
                
                ReaderDevice readerDevice = getItem(position);
                imageGroup.setImageResource(readerDevice.getIconId());
                textName.setText(readerDevice.getName());

                // A connected device shows a check mark and the selected background; others keep
                // the check slot invisible, which holds the row layout steady.
                boolean deviceIsSelected = readerDevice.isConnected();
                imageChecked.setVisibility(deviceIsSelected ? View.VISIBLE : View.INVISIBLE);

                setRowBackground(convertView, position, deviceIsSelected);

                return convertView;
            }
        };
        setListAdapter(deviceAdapter);

        app = (App) getActivity().getApplication();

        // The fragment object survives configuration changes, so deviceAdapter, pendingDevice and
        // the scan flags outlive a rotated activity and onCreate is not run again for it.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_devices, container, false);
        emptyView = (TextView)view.findViewById(android.R.id.empty);
        return view;
    }

    /**
     * Only a successful answer to request code 1, the Bluetooth enable prompt, starts a scan, and
     * startScan(true) clears the list first; every other result, including other request codes,
     * leaves the enable-Bluetooth hint.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {

            if (PermissionHelper.requestLocationPermission(getActivity()))
            {
                emptyView.setText(R.string.searching_please_wait);
                startScan(true); // Discover devices
            }
        } else {
            emptyView.setText(R.string.enable_bluetooth);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionHelper.onLocationResult(requestCode, grantResults);
    }

    /**
     * A tap either connects at once, is parked until the scan ends, re-connects an already
     * connected device, or is refused when the connection limits are reached.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // A disabled adapter triggers the enable request and ends the tap; a device with no
        // adapter at all falls through.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            if(!adapter.isEnabled()) {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(intent, 1);

                return;
            }
        }

        ReaderDevice device = deviceAdapter.getItem(position);
        // Unknown-type devices are listed when BcuSupport.allTypesEnabled is set, but tapping them
        // does nothing.
        if (device.getDeviceType() == ConnectDeviceType.Unknown) {
            return;
        }
        pendingDevice = null;
        // Connect
        if (scanning) {
            // A running scan is asked to close before connecting; the tap is then parked, because
            // scanning stays true until onReady or onPause clears it.
            readerManager.close();
        }

        // With nothing connected yet, no limits apply: connect now, or park the device while a
        // scan runs.
        if (!readerManager.isAnyDeviceConnected()) {

            if (!scanning) {
                connectToDevice(device);
            } else {
                pendingDevice = device;
            }
            return;
        }
        
        // Tapping a device that is already connected passes it to connectDevice without showing
        // the connecting dialog.
        if (device.isConnected()) {
            readerManager.connectDevice(device);
        } else {
            List<ReaderDevice> connectedDevices = readerManager.getDevices();            
            // At most two devices may be connected, and at most one of them may be BTO; e.g. one
            // BCU connected plus a BTO tap is allowed, but a second BTO tap is refused.
            if (connectedDevices.size() >= 2) {
                Toast.makeText(getActivity(), R.string.bluetooth_max_number_of_connections_reached, Toast.LENGTH_LONG).show();    
                return;
            }
            if (readerManager.getBtoDevice() != null && device.getDeviceType() == ConnectDeviceType.BTO) {
                Toast.makeText(getActivity(), R.string.bluetooth_only_one_bto_connection_allowed, Toast.LENGTH_LONG).show();    
                return;
            }            
            connectToDevice(device);
        }        
    }

    /**
     * Null is allowed so callers can pass pendingDevice without checking it; otherwise the device
     * is set up and the connecting dialog opens.
     */
    private void connectToDevice(ReaderDevice device) {
        if (device == null)
        {
            return;
        }
        
        readerManager.setupDevice(device);
        showConnectingProgress(device);
    }

    /**
     * BCU and BTO get their own titles, and Unknown, or any other value, gets the generic reader
     * title.
     */
    private String getSelectTitle(ConnectDeviceType deviceType) {

        if (deviceType == ConnectDeviceType.BCU) {
            return getString(R.string.select_device);
        }else if (deviceType == ConnectDeviceType.BTO) {
            return getString(R.string.select_optical_probe);
        }
        return getString(R.string.select_device_reader_device);
    }

    /**
     * Adds a device unless a filter rejects it or its address is already listed, keeping the list
     * sorted by getOrder.
     */
    private void addDevice(ReaderDevice device) {

        // Unless BcuSupport.allTypesEnabled is set, only BCU and BTO devices are ever listed.
        if(!BcuSupport.allTypesEnabled) {
            if (!(device.getDeviceType() == ConnectDeviceType.BCU || device.getDeviceType() == ConnectDeviceType.BTO)) {
                return;
            }
        }
        
        if (connectDeviceType != ConnectDeviceType.Unknown && connectDeviceType != device.getDeviceType()) {
            return;
        }
                
        // Duplicates are judged by address only, so a second object for the same address is
        // dropped here; replaceDevice is what updates it.
        int length = deviceAdapter.getCount();
        
        // If object already exist in the list - don't add it
        for (int i = 0; i < length; i++) {
            
            ReaderDevice deviceAdap = deviceAdapter.getItem(i);
            
            if (deviceAdap.getAddress().equals(device.getAddress())) {
                return;
            }
        }
        
        // Inserts before the first row with a strictly larger order, so equal orders keep arrival
        // order; e.g. orders 1,3,3,5 plus a new 3 puts it at index 3, before the 5.
        for (int i = 0; i < length; i++) {
            
            ReaderDevice deviceAdap = deviceAdapter.getItem(i);
            
            if(device.getOrder() < deviceAdap.getOrder()) {
                deviceAdapter.insert(device, i);
                return;
            }
        }
        
        deviceAdapter.add(device);
    }
    
    /**
     * Swaps the listed object with the same address for the new one at the same index; a device
     * that isn't listed is ignored and not added.
     */
    private void replaceDevice(ReaderDevice device) {

        int length = deviceAdapter.getCount();

        for (int i = 0; i < length; i++) {

            ReaderDevice deviceAdap = deviceAdapter.getItem(i);

            if (deviceAdap.getAddress().equals(device.getAddress())) {
                deviceAdapter.remove(deviceAdapter.getItem(i));

                deviceAdapter.insert(device, i);
                return;
            }
        }
    }

    /**
     * The first row gets the top drawable and every later row the middle one, each with a selected
     * variant for connected devices.
     */
    private void setRowBackground(View v, int position, boolean checked) {
        
        LinearLayout layout = (LinearLayout)v;
        if (position == 0) {
            if (checked) {
                layout.setBackgroundResource(R.drawable.list_item_top_selected);
            } else {
                layout.setBackgroundResource(R.drawable.list_item_top);
            }
        } else {
            if (checked) {
                layout.setBackgroundResource(R.drawable.list_item_middle_selected);
            } else {
                layout.setBackgroundResource(R.drawable.list_item_middle);
            }
        }
    }

}
