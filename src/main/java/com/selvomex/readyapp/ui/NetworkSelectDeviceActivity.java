/*
 * Lists the devices of one type that the reader hears while a snoop runs, so that one can be
 * picked. The list lives in NetworkDeviceSelectFragment, which this activity creates from its
 * intent extras and then keeps up to date. A DeviceListener is registered and the snoop started
 * when the activity resumes, and both are undone when it pauses. Each found device is passed to
 * the fragment on the UI thread, and a lost connection raises the connection-lost dialog.
 */
package com.selvomex.readyapp.ui;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.devices.DeviceListener;
import com.selvomex.readyapp.devices.DeviceType;
import com.selvomex.readyapp.devices.DiscoveredDevice;
import com.selvomex.readyapp.devices.NetworkManager;
import com.selvomex.readyapp.error.AppException;
import com.selvomex.readyapp.ui.dialog.DialogManager;

/**
 * Lists the devices of one type that the BCU hears, for picking one. Extras (enum ordinals):
 * "deviceType" is the type listed, "deviceTargetType" what it is picked for, and "deviceId" the
 * device the pick belongs to (none to browse). The list fragment sets the result ("deviceId",
 * "mbusdevice") and finishes, or opens the tapped device when browsing.
 */
public class NetworkSelectDeviceActivity extends AppCompatActivity {
    /**
     * This tag is used when the fragment is added, so the listener can find the same fragment
     * again after recreation.
     */
    private static final String FRAGMENT_TAG = "network_select_device";

    NetworkManager networkManager;
    ReaderManager readerManager;

    /**
     * Only device discovery and connection loss do anything here; the reader-ready and snoop start
     * and stop callbacks are left empty.
     */
    private final DeviceListener deviceListener = new DeviceListener() {
        @Override
        public void onReaderReady() {
        }

        @Override
        public void onDeviceFound(final DiscoveredDevice device) {
            // The update is posted to the UI thread, so the fragment lookup and its view changes
            // happen on the main thread whichever thread reports the device.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
                    // The instanceof check also covers the case where the fragment is not attached
                    // (yet), so a device reported then is skipped.
                    if (fragment instanceof NetworkDeviceSelectFragment) {
                        ((NetworkDeviceSelectFragment) fragment).updateDevice(device);
                    }
                }
            });
        }

        @Override
        public void onConnectionLost() {
            DialogManager.show(NetworkSelectDeviceActivity.this, DialogManager.DialogType.BCU_CONNECTION_LOST);
        }

        @Override
        public void onSnoosStopped() {
        }

        @Override
        public void onSnoosStarted() {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ((App) getApplicationContext()).getAppDatabase().inject(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_select_device);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Missing extras default to listing meters for a repeater; an ordinal beyond the enum's
        // size would throw.
        DeviceType deviceType = DeviceType.values()[getIntent().getIntExtra("deviceType", DeviceType.Meter.ordinal())];
        DeviceType targetType = DeviceType.values()[getIntent().getIntExtra("deviceTargetType", DeviceType.Repeater.ordinal())];
        // The title follows the listed type: bridges, repeaters, or meters for every other type.
        setTitle(deviceType == DeviceType.READy4GBridge ? R.string.bridges
                : deviceType == DeviceType.Repeater ? R.string.repeaters : R.string.meters);

        // Added only on first creation; after recreation the fragment manager restores the tagged
        // fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.network_select_container,
                            NetworkDeviceSelectFragment.newInstance(deviceType, targetType, getIntent().getStringExtra("deviceId")),
                            FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a manager, no listener is registered and no snoop is started, so the list gets
        // no updates.
        if (networkManager == null) {
            return;
        }
        // The listener goes in before the snoop starts, so devices reported right after the start
        // are not missed.
        networkManager.addListener(deviceListener);
        try {
            networkManager.startSnoos();
        } catch (AppException e) {
            Bundle args = new Bundle();
            // This flag is passed with the dialog so that it closes this activity when the snoop
            // cannot start.
            args.putBoolean("close_calling_activity", true);
            DialogManager.show(this, DialogManager.DialogType.BCU_CONNECTION_LOST, args);
        }
    }

    @Override
    protected void onPause() {
        // Undoes what onResume did, so no snoop runs and no callbacks arrive while this screen is
        // not in the foreground.
        if (networkManager != null) {
            networkManager.removeListener(deviceListener);
            networkManager.stopSnoos();
        }
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
