package com.selvomex.readyapp.ui;

import com.selvomex.readyapp.devices.NetworkManager;

/**
 * Until this runs, filtering yields an empty device list.
 */
public final class NetworkDeviceListFragmentInjector {
	public static void injectSortOrder(NetworkDeviceFilterableListFragment fragment, NetworkManager sortOrder) {
		fragment.sortOrder = sortOrder;
	}
}
