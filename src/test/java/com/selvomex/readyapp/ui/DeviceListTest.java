package com.selvomex.readyapp.ui;

import android.Manifest;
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

/** C1: the reader settings list shows the stand-in reader and connects it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

    @Test
    public void readerListShowsAndConnectsTheStandInReader() throws Exception {
        TestSession.logIn("2580");
        DeviceBench bench = new DeviceBench();
        shadowOf(bench.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(bench.app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        shadowOf(home).clickMenuItem(R.id.menu_reader_settings);
        Intent listIntent = shadowOf(home).getNextStartedActivity();
        assertEquals("ALL", listIntent.getStringExtra("ConnectDeviceType"));
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, listIntent).setup().get();
        ListView rows = list.findViewById(android.R.id.list);

        bench.connect("selvomex 860B", "00:11:22:33:44:55", new RadioConverterStandIn(0x860B, 11, 80));
        bench.await(() -> bench.readerManager.hasSupportedBcu());
        bench.await(() -> rows.getAdapter().getCount() == 1);

        ReaderDevice shown = (ReaderDevice) rows.getAdapter().getItem(0);
        assertEquals("00:11:22:33:44:55", shown.getAddress());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("selvomex 860B", ((TextView) row.findViewById(R.id.deviceName)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.image_checked_icon).getVisibility());
        assertTrue(ShadowToast.getTextOfLatestToast(), shown.isConnected());
    }
}
