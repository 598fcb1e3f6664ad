/*
 * Shows a list of devices drawn from a subclass, narrowed by the subclass's accept test and a
 * case-insensitive search text. Filtering runs through an Android Filter given to the adapter:
 * performFiltering builds the matching list, and publishResults copies it into filteredDevices,
 * the list the adapter was built with. The adapter exists only from onActivityCreated until
 * onDestroy, so search, sort and update calls outside that window skip their adapter work.
 * updateDevice merges live updates into existing entries, or adds a new device that passes the
 * filter and re-sorts.
 */
package com.selvomex.readyapp.ui;

import android.os.Bundle;
import android.widget.Filter;

import androidx.fragment.app.ListFragment;

import app.util.AppLog;
import com.selvomex.readyapp.devices.DeviceListAdapter;
import com.selvomex.readyapp.devices.DiscoveredDevice;
import com.selvomex.readyapp.devices.NetworkManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class NetworkDeviceFilterableListFragment extends ListFragment {
	private DeviceListAdapter adapter;
	private String searchText = "";
	/**
	 * Handed to the adapter at creation; publishResults clears and refills this same object rather
	 * than reassigning it.
	 */
	private List<DiscoveredDevice> filteredDevices = new ArrayList<>();
	private final boolean allowSelection;
	protected NetworkManager networkManager;

	public NetworkDeviceFilterableListFragment(boolean allowSelection) {
		this.allowSelection = allowSelection;
	}

	protected abstract List<DiscoveredDevice> getAllDevices();

	protected abstract boolean accepts(DiscoveredDevice dev);

	protected Filter createFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				FilterResults results = new FilterResults();
				List<DiscoveredDevice> filteredDevs = new ArrayList<>();

				// Without an injected networkManager the result carries no values, so the shown list
				// ends up empty.
				if (networkManager == null) {
					return results;
				}

				for (DiscoveredDevice dev : getAllDevices()) {
					if (accepts(dev) && matchesFilter(constraint, dev)) {
						filteredDevs.add(dev);
					}
				}

				results.values = filteredDevs;
				results.count = filteredDevs.size();

				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(final CharSequence constraint, FilterResults results) {

				// Clearing before the null check means a result with no values, such as when no
				// networkManager is set, leaves the list empty.
				filteredDevices.clear();

				if (results.values != null && adapter != null) {
					filteredDevices.addAll((List<DiscoveredDevice>) results.values);
					adapter.notifyDataSetChanged();
				}

			}
		};

	}

	// Case-insensitive match of the filter text against serial number, device info or address prefix.
	private static boolean matchesFilter(CharSequence constraint, DiscoveredDevice dev) {
		// Example: the text "AB" becomes "ab" and matches the serial "xab1", because both sides
		// are lowercased before the contains test.
		if (constraint == null) return true;

		String filterString = constraint.toString().toLowerCase(Locale.getDefault());

		if (filterString.length() == 0) {
			return true;
		}

		if (dev.serialNumber != null && dev.serialNumber.toLowerCase(Locale.getDefault()).contains(filterString)) {
			return true;
		}

		if (dev.deviceInfo != null && dev.deviceInfo.toLowerCase(Locale.getDefault()).contains(filterString)) {
			return true;
		}

		if (dev.addressPrefix != null && dev.addressPrefix.toLowerCase(Locale.getDefault()).contains(filterString)) {
			return true;
		}

		return false;
	}

	protected List<DiscoveredDevice> getFilteredDevices() {
		return filteredDevices;
	}

	public void sortDevices() {
		if (adapter != null) {
			// networkManager must be set whenever an adapter exists.
			adapter.sort(networkManager.getSortComparator());
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// The key must match the one read back in onActivityCreated.
		outState.putString("searchText", searchText);
		super.onSaveInstanceState(outState);
	}

	protected DiscoveredDevice getDevice(int position) {
		return adapter.getItem(position);
	}

	public void setSearchText(String lastSearchText) {
		searchText = lastSearchText;
		if (adapter != null) {
			adapter.getFilter().filter(searchText);
		}
	}

	@Override
	public void onDestroy() {
		// With the adapter gone, later search, sort and update calls skip their adapter work.
		adapter = null;
		super.onDestroy();
	}

	@Override
	public void onResume() {
		if (adapter != null) {
			// Re-filtering on resume picks up any changes in getAllDevices made while the fragment
			// was paused.
			adapter.getFilter().filter(searchText);
		}

		super.onResume();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A fresh start begins with an empty search; a recreated fragment resumes the text saved
		// in onSaveInstanceState.
		searchText = savedInstanceState == null ? "" : savedInstanceState.getString("searchText");

		adapter = new DeviceListAdapter(getActivity(), 0, getFilteredDevices(), createFilter(), allowSelection);

		setListAdapter(adapter);

		// The list stays empty until this first filter pass publishes its results.
		adapter.getFilter().filter(searchText);
	}

	public void updateDevice(DiscoveredDevice dev) {
		if (dev == null) {
			throw new IllegalArgumentException("NetworkDevice was null");
		}

		if (adapter == null) {
			return;
		}

		boolean found = false;
		final int count = adapter.getCount();
		for (int i = 0; i < count; i++) {

			DiscoveredDevice item = adapter.getItem(i);
			if (item != null) {
				// Entries are matched by serial number; the existing object is kept and only its
				// signal, last-seen time, info and connectable fields are overwritten.
				if (item.serialNumber.equals(dev.serialNumber)) {
					found = true;
					item.rssi = dev.rssi;
					item.lastSeenMillis = dev.lastSeenMillis;
					item.deviceInfo = dev.deviceInfo;
					item.connectable = dev.connectable;
					adapter.notifyDataSetChanged();
					AppLog.logInfo("NetworkDeviceFilterableListFragment", "Updated device: " + dev.serialNumber);
					// Only the first entry with the same serial is updated.
					break;
				}
			}
		}

		if (!found) {
			// A new device must pass the same accept and search tests as a filter pass, so an
			// update never shows a device that the current search would hide.
			if (accepts(dev) && matchesFilter(searchText, dev)) {
				AppLog.logInfo("NetworkDeviceFilterableListFragment", "Added device  :" + dev.serialNumber);
				adapter.add(dev);
				adapter.sort(networkManager.getSortComparator());
				adapter.notifyDataSetChanged();
			}
		}
	}


}
