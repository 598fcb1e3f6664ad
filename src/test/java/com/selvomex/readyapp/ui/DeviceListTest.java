/*
 * Checks the reader list reached from the home menu. Location and Bluetooth are enabled, one
 * converter is attached at a real socket, and an eye reader and a headset are registered by name
 * only. Discovery broadcasts for all three are replayed. The list must end its scan with two rows,
 * and tapping the converter must connect it, show its check mark and leave the reader manager
 * holding one device.
 */
package com.selvomex.readyapp.ui;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selvomex.androidutils.reader.ReaderDevice;
import com.selvomex.readyapp.DeviceBench;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.device.RadioConverterStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reader list scans, shows the stand-in readers it finds (no other devices) and connects the one tapped. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

    @Test
    public void readerListFindsTheStandInReadersAndConnectsOne() throws Exception {
        TestSession.logIn("2580");
        DeviceBench bench = new DeviceBench();
        // The list's scan is expected to start, and Android ties Bluetooth discovery to location
        // permission and location being on.
        shadowOf(bench.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(bench.app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothDevice converter = bench.attach("selvomex 860B", "00:11:22:33:44:55", new RadioConverterStandIn(0x860B, 11, 80));
        // Robolectric has one RFCOMM socket for all devices, so only the reader that gets connected has a stand-in
        BluetoothDevice eye = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(eye).setName("K01-BLUE 7");
        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77");
        shadowOf(headset).setName("Headset");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        shadowOf(home).clickMenuItem(R.id.menu_reader_settings);
        Intent listIntent = shadowOf(home).getNextStartedActivity();
        // The menu opens the list with ConnectDeviceType "ALL", so converters and optical eyes may
        // both appear.
        assertEquals("ALL", listIntent.getStringExtra("ConnectDeviceType"));
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, listIntent).setup().get();
        ListView rows = list.findViewById(android.R.id.list);
        // Discovery must already be running once the list activity is set up, before any broadcast
        // is sent.
        assertTrue("discovery started", BluetoothAdapter.getDefaultAdapter().isDiscovering());

        // what the Bluetooth stack broadcasts while it discovers
        for (BluetoothDevice found : new BluetoothDevice[]{converter, headset, eye}) {
            // The headset is announced along with the two readers; only two rows are expected, so
            // the list must leave it out.
            bench.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        }
        // The finished broadcast is what clears the fragment's scanning flag awaited next.
        bench.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        DeviceListFragment fragment = (DeviceListFragment) list.getSupportFragmentManager().findFragmentById(R.id.devices_fragment);
        bench.await(() -> rows.getAdapter().getCount() == 2 && !fragment.scanning);

        // The row order is not fixed, so the converter's position is found by its address.
        int position = ((ReaderDevice) rows.getAdapter().getItem(0)).getAddress().equals("00:11:22:33:44:55") ? 0 : 1;
        shadowOf(rows).performItemClick(position);
        // The tap must connect the converter; the wait ends when the reader manager accepts it as
        // a supported BCU.
        bench.await(() -> bench.readerManager.hasSupportedBcu());

        ReaderDevice shown = (ReaderDevice) rows.getAdapter().getItem(position);
        View row = rows.getAdapter().getView(position, null, rows);
        assertEquals("selvomex 860B", ((TextView) row.findViewById(R.id.deviceName)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.image_checked_icon).getVisibility());
        assertTrue("connected check mark shown", ((android.widget.ImageView) row.findViewById(R.id.image_checked_icon)).getDrawable() != null);
        // The latest toast text is the failure message, so any connection error shown to the user
        // appears in the report.
        assertTrue(ShadowToast.getTextOfLatestToast(), shown.isConnected());
        // Exactly one device is held, so neither the unconnected eye nor the headset was added to
        // the reader manager.
        assertEquals(1, bench.readerManager.getDevices().size());
    }
}
