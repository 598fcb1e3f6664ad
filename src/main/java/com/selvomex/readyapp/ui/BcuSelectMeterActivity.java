/*
 * Lists the meters found by the network manager's snoos scan in an MbusDeviceListFragment, with
 * search and sort options in the menu. onResume starts the scan and registers a DeviceListener,
 * which forwards found devices on the UI thread to the fragment. Scan start and stop callbacks
 * invalidate the menu, so onPrepareOptionsMenu can swap the refresh item and the progress item.
 * onPause removes the listener and stops the scan only when the activity is finishing. The sort
 * choice lives in the network manager as a mode string, and the search text survives recreation
 * through saved state.
 */
package com.selvomex.readyapp.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentTransaction;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.devices.DeviceListener;
import com.selvomex.readyapp.devices.DiscoveredDevice;
import com.selvomex.readyapp.devices.NetworkManager;
import com.selvomex.readyapp.error.AppException;
import com.selvomex.readyapp.ui.dialog.DialogManager;
import com.selvomex.readyapp.util.AndroidUtils;
import com.selvomex.readyapp.util.TextUtils2;

import app.util.AppLog;

import java.util.ArrayList;

import javax.inject.Inject;

public class BcuSelectMeterActivity extends BaseActivity {
	@Inject
	NetworkManager networkManager;
	private SearchView searchView;
	MbusDeviceListFragment meterListFragment;
	private String searchText = "";
	private MenuItem sortByDeviceIdItem;
	private MenuItem sortByLinkQualityItem;

	private DeviceListener meterListener = new DeviceListener() {
		@Override
		public void onDeviceFound(final DiscoveredDevice device) {
			// Device reports are posted to the UI thread before they reach the fragment's list.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onMeterFound(device);
				}
			});
		}

		@Override
		public void onConnectionLost() {
			// A lost connection is reported and closes the screen.
			DialogManager.show(BcuSelectMeterActivity.this, DialogManager.DialogType.BCU_CONNECTION_LOST);
			finish();
		}

		@Override
		public void onReaderReady() {
		}

		@Override
		public void onSnoosStopped() {
			invalidateOptionsMenu();
		}

		@Override
		public void onSnoosStarted() {
			invalidateOptionsMenu();
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		((App) this.getApplicationContext()).getAppDatabase().inject(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_default);

		if (savedInstanceState == null && networkManager != null) {
			// Only a fresh start empties the device list; a restored activity keeps the devices
			// that were already found.
			networkManager.clearDevices();
		}

		if (findViewById(R.id.fragment_container) != null) {
			// If we're being restored from a previous state, reuse the
			// existing fragment and return, or else we could end up with
			// overlapping fragments.
			if (savedInstanceState != null) {
				// Kept so that onCreateOptionsMenu can put the query back into the SearchView it
				// builds later.
				searchText = savedInstanceState.getString("searchText", "");
				meterListFragment = (MbusDeviceListFragment) this.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
				return;
			}

			// The meter types come from the extra that newIntent sets.
			meterListFragment = MbusDeviceListFragment.newInstance(getIntent().getStringArrayListExtra("supported_meter_types"));

			// Add the fragment to the 'fragment_container' FrameLayout
			final FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.fragment_container, meterListFragment);
			transaction.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.fragment_logger_reading_select_meter, menu);

		// Prep the SearchView
		final MenuItem item = menu.findItem(R.id.search);
		searchView = (SearchView) item.getActionView();
		searchView.setQueryHint(getString(R.string.enter_search_text));

		// Was a value restored?
		if (!TextUtils2.isNullOrBlank(searchText)) {
			searchView.setIconified(true);
			searchView.onActionViewExpanded();
			searchView.setQuery(searchText, false);
			searchView.setFocusable(true);
		}

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(final String newText) {
				if (meterListFragment != null) {
					meterListFragment.setSearchText(newText);
				}

				return true;
			}

			@Override
			public boolean onQueryTextSubmit(final String newText) {
				if (meterListFragment != null) {
					meterListFragment.setSearchText(newText);
				}

				AndroidUtils.hideKeyboard(BcuSelectMeterActivity.this, searchView);
				return true;
			}
		});

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		switch (item.getItemId()) {
		case R.id.item_refresh:
			try {
				// Restarts the scan; if that throws, the connection-lost dialog is shown instead.
				networkManager.beginSnoos(true);
			} catch (AppException e) {
				DialogManager.show(this, DialogManager.DialogType.BCU_CONNECTION_LOST);
			}
			return true;


		case R.id.item_sort_device_id:
			// Each tap flips the tapped item and sets the other item to the opposite, so exactly
			// one stays checked. For example, with device id checked, tapping it leaves link
			// quality checked and calls applySortOrder(false).
			sortByDeviceIdItem.setChecked(!sortByDeviceIdItem.isChecked());
			sortByLinkQualityItem.setChecked(!sortByDeviceIdItem.isChecked());
			applySortOrder(sortByDeviceIdItem.isChecked());
			return true;
		case R.id.item_sort_link_quality:
			sortByLinkQualityItem.setChecked(!sortByLinkQualityItem.isChecked());
			sortByDeviceIdItem.setChecked(!sortByLinkQualityItem.isChecked());
			applySortOrder(sortByDeviceIdItem.isChecked());
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		// Release the FLAG_KEEP_SCREEN_ON flag
		AndroidUtils.clearKeepScreenOn(getWindow());

		// These dialogs are dismissed here so that none stays open after the activity is paused.
		DialogManager.dismiss(DialogManager.DialogType.BCU_C2_CONNECTION_PROBLEM);
		DialogManager.dismiss(DialogManager.DialogType.BCU_CONNECTION_LOST);
		if (networkManager != null) {
			networkManager.removeListener(meterListener);
		}

		// Stop the scan if the activity is being permanently dismissed
		if (this.isFinishing()) {

			// The scan is stopped only when the activity is finishing, not on a plain pause such
			// as rotation.
			releaseController();

			AppLog.logInfo("SelectMeterAct", "Snoos stopped.");
		}
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem item = menu.findItem(R.id.miActionProgress);
		// Refresh is shown only while the scan is STOPPED, and the progress item in every other
		// state; onSnoosStarted and onSnoosStopped invalidate the menu so this runs again.
		menu.findItem(R.id.item_refresh).setVisible(networkManager.getState() == NetworkManager.SnoosState.STOPPED);
		item.setVisible(networkManager.getState() != NetworkManager.SnoosState.STOPPED);

		// Show sorting options
		sortByDeviceIdItem = menu.findItem(R.id.item_sort_device_id);
		sortByLinkQualityItem = menu.findItem(R.id.item_sort_link_quality);
		if (networkManager != null) {

			// Set the saved settings
			if (networkManager.getSortMode().equals("sortByDeviceId")) {
				sortByDeviceIdItem.setChecked(true);
				sortByLinkQualityItem.setChecked(false);
			} else if (networkManager.getSortMode().equals("sortByLinkQuality")) {
				sortByDeviceIdItem.setChecked(false);
				sortByLinkQualityItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		// Prevent the screen from turning off while searching for meters
		AndroidUtils.setKeepScreenOn(getWindow());

		try {
			// When snoos is unavailable, the dialog is told to close this activity and no listener
			// is registered.
			if (!networkManager.isSnoosAvailable()) {
				final Bundle bundle = new Bundle();
				bundle.putBoolean("close_calling_activity", true);
				DialogManager.show(this, DialogManager.DialogType.BCU_C2_CONNECTION_PROBLEM, bundle);
			} else {
				networkManager.beginSnoos(true);
				networkManager.addListener(meterListener);
			}
		} catch (final AppException ex) {
			final Bundle bundle = new Bundle();
			bundle.putBoolean("close_calling_activity", true);
			DialogManager.show(this, DialogManager.DialogType.BCU_CONNECTION_LOST, bundle);
		}

		// Refreshes the menu so the refresh and progress items match the scan state that was just
		// set.
		invalidateOptionsMenu();
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {

		// Save any search text
		if (searchView != null) {
			outState.putString("searchText", searchView.getQuery().toString());
		}

		super.onSaveInstanceState(outState);
	}

	public static Intent newIntent(Context ctx, final ArrayList<String> supportedMeterTypes) {
		final Intent intent = new Intent(ctx, BcuSelectMeterActivity.class);
		intent.putStringArrayListExtra("supported_meter_types", supportedMeterTypes);
		return intent;
	}

	/**
	 * Update the meter list when a new meter has been found.
	 * 
	 * @param event the device that was found.
	 */
	private void onMeterFound(final DiscoveredDevice event) {
		// Forward the device to the meter list fragment
		if (meterListFragment != null) {
			meterListFragment.updateDevice(event);
		}
	}

	/**
	 * Applies the requested sort order.
	 * 
	 * @param sortByDevice A bool indicating if sort by device is requested over
	 *            link quality.
	 */
	private void applySortOrder(final boolean sortByDevice) {

		// The mode is written only when it changes, but the fragment is re-sorted on every call.
		final String sortMode = networkManager.getSortMode();
		if (sortByDevice) {
			if (!sortMode.equals("sortByDeviceId")) {
				networkManager.setSortMode("sortByDeviceId");
			}

		} else if (!sortMode.equals("sortByLinkQuality")) {
			networkManager.setSortMode("sortByLinkQuality");
		}

		if (meterListFragment != null) {
			meterListFragment.sortDevices();
		}
	}

	/**
	 * Stops the scan and unregisters the listener, so no more found devices reach the fragment.
	 */
	private void releaseController() {
		if (networkManager != null) {
			networkManager.stopSnoos();
			networkManager.removeListener(meterListener);
		}
	}
}
