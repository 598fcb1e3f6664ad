/*
 * Hosts the DeviceListFragment declared in the layout and adds a scan item to the menu. The menu
 * shows either the scan item or a progress item, depending on the fragment's scanning flag.
 */
package com.selvomex.readyapp.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;

public class DeviceListActivity extends BaseActivity {

    private DeviceListFragment deviceListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ((App) this.getApplicationContext()).getAppDatabase().inject(this);
        // A window feature must be requested before any content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devicelist);

        // The fragment is declared in the layout, so it is fetched here rather than created.
        deviceListFragment = (DeviceListFragment) this.getSupportFragmentManager().findFragmentById(R.id.devices_fragment);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.activity_device_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.start_scan_menu:
                deviceListFragment.startScan(true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem scanItem = menu.findItem(R.id.start_scan_menu);
        final MenuItem miProgressItem = menu.findItem(R.id.miActionProgress);
        // The scan item and the progress item are always shown in opposite states.
        scanItem.setVisible(!deviceListFragment.scanning);
        miProgressItem.setVisible(deviceListFragment.scanning);
        return super.onPrepareOptionsMenu(menu);
    }
}
