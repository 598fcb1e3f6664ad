/*
 * Keeps a device scan on networkManager running while the fragment is resumed, and mirrors the
 * scan state in the options menu. onResume checks availability, begins the scan and registers
 * connectionCallback. onPause unregisters the callback, and onDestroy stops the scan only when the
 * activity finishes. The callback's start and stop events invalidate the menu, so
 * onCreateOptionsMenu re-reads the scan state and sort mode each time. Menu taps either restart
 * the scan or switch networkManager's sort mode and re-sort the list. Lost connections are passed
 * to subclasses through onDataChanged.
 */
package com.selvomex.readyapp.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.selvomex.readyapp.R;
import com.selvomex.readyapp.devices.DeviceListener;
import com.selvomex.readyapp.devices.DiscoveredDevice;
import com.selvomex.readyapp.devices.NetworkManager;
import com.selvomex.readyapp.error.AppException;
import com.selvomex.readyapp.ui.dialog.DialogManager;

/**
 * Runs a device scan through networkManager while listing its results. The options menu offers refresh
 * and two sort orders.
 */
public abstract class C2ListFragment extends NetworkDeviceFilterableListFragment {
    /**
     * Both menu item fields are assigned in onCreateOptionsMenu and stay null until the menu has
     * been created; the sort cases in onOptionsItemSelected rely on that.
     */
    private MenuItem sortByDeviceIdItem;
    private MenuItem sortByLinkQualityItem;

    public C2ListFragment(boolean selectable) {
        super(selectable);
        setHasOptionsMenu(true);
    }

    /**
     * The null check lets scan callbacks call this while the fragment is detached without failing.
     */
    private void invalidateActivityOptionsMenu() {
        if(getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Each found device updates the list, and a lost connection triggers onDataChanged. Snoos start and
     * stop only rebuild the menu so the refresh and progress items switch back.
     */
    private DeviceListener connectionCallback = new DeviceListener() {
        @Override public void onReaderReady() {

        }

        @Override public void onDeviceFound(final DiscoveredDevice meter) {
            updateDevice(meter);
        }

        @Override public void onConnectionLost() {
            onDataChanged();
        }

        @Override public void onSnoosStopped() {
            invalidateActivityOptionsMenu();
        }

        @Override public void onSnoosStarted() {
            invalidateActivityOptionsMenu();
        }
    };

    /**
     * Writes the sort mode only when it differs from the current one, but always re-sorts.
     * Example: sortByDeviceId true while the mode is "sortByLinkQuality" sets "sortByDeviceId" and
     * then calls sortDevices; calling again with true skips the setter and only re-sorts.
     */
    private void applySortOrder(boolean sortByDeviceId) {
        final String sortMode = networkManager.getSortMode();
        if(sortByDeviceId && ! sortMode.equals("sortByDeviceId")) {
            networkManager.setSortMode("sortByDeviceId");
        } else if(! sortByDeviceId && ! sortMode.equals("sortByLinkQuality")) {
            networkManager.setSortMode("sortByLinkQuality");
        }
        sortDevices();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_refresh:
                try {
                    // If starting fails, the connection-lost dialog is shown; unlike in onResume,
                    // no close_calling_activity flag is passed here.
                    networkManager.startSnoos();
                } catch (final AppException e) {
                    if(getActivity() != null) {
                        DialogManager.show(getActivity(), DialogManager.DialogType.BCU_CONNECTION_LOST);
                    }
                }

                return true;
            case R.id.item_sort_device_id:
                // Each sort case flips the tapped item and sets the other to the opposite, so
                // exactly one stays checked, then sorts by whichever is now checked. Example:
                // device id checked and tapped again becomes unchecked, link quality becomes
                // checked, and applySortOrder(false) selects "sortByLinkQuality".
                sortByDeviceIdItem.setChecked(!sortByDeviceIdItem.isChecked());
                sortByLinkQualityItem.setChecked(!sortByDeviceIdItem.isChecked());
                applySortOrder(sortByDeviceIdItem.isChecked());
                return true;
            case R.id.item_sort_link_quality:
                sortByLinkQualityItem.setChecked(!sortByLinkQualityItem.isChecked());
                sortByDeviceIdItem.setChecked(!sortByLinkQualityItem.isChecked());
                // Passes the device-id item's state, which was just set to the inverse of the
                // link-quality item.
                applySortOrder(sortByDeviceIdItem.isChecked());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Stop scanning once the activity is going away
        if(getActivity() != null && getActivity().isFinishing()) {
            // isFinishing is false when the activity is only recreated, for example on rotation,
            // so the scan survives a configuration change.
            if(networkManager != null) {
                networkManager.stopSnoos();
            }
        }
    }

    /**
     * Called from connectionCallback when networkManager reports a lost connection.
     */
    protected abstract void onDataChanged();

    @Override
    public void onPause() {
        // remove previous
        networkManager.removeListener(connectionCallback);

        super.onPause();
    }

    @Override
    public void onResume() {
        // Returns early, skipping even the super call, when getActivity() is null.
        if(getActivity() == null) return;

        try {
            // When no scan is possible, the dialog carries close_calling_activity set to true, and
            // neither beginSnoos nor addListener is called.
            if(!networkManager.isSnoosAvailable()) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("close_calling_activity", true);
                DialogManager.show(getActivity(), DialogManager.DialogType.BCU_C2_CONNECTION_PROBLEM, bundle);
            } else {
                networkManager.beginSnoos(true);
                // Paired with the removal in onPause.
                networkManager.addListener(connectionCallback);
            }
        } catch (AppException e) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("close_calling_activity", true);
            DialogManager.show(getActivity(), DialogManager.DialogType.BCU_CONNECTION_LOST, bundle);
        }
        // Runs after either branch so the refresh and progress items reflect the state just
        // reached.
        invalidateActivityOptionsMenu();
        super.onResume();
    }

    @Override public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.fragment_c2_list, menu);

        sortByDeviceIdItem = menu.findItem(R.id.item_sort_device_id);
        sortByLinkQualityItem = menu.findItem(R.id.item_sort_link_quality);

        final MenuItem refreshItem = menu.findItem(R.id.item_refresh);
        final MenuItem actionProgress = menu.findItem(R.id.miActionProgress);

        if(networkManager != null) {
            // Refresh shows only when the scan is STOPPED and the progress item in every other
            // state, so exactly one of the two is visible. A sort mode matching neither name
            // leaves both check states as inflated.
            refreshItem.setVisible(networkManager.getState() == NetworkManager.SnoosState.STOPPED);
            actionProgress.setVisible(networkManager.getState() != NetworkManager.SnoosState.STOPPED);
            if(networkManager.getSortMode().equals("sortByDeviceId")) {
                sortByDeviceIdItem.setChecked(true);
                sortByLinkQualityItem.setChecked(false);
            } else if(networkManager.getSortMode().equals("sortByLinkQuality")) {
                sortByDeviceIdItem.setChecked(false);
                sortByLinkQualityItem.setChecked(true);
            }
        }

    }
}
