/*
 * Assigns the NetworkManager that a device list fragment's filtering and sorting read; without it,
 * filtering yields an empty list.
 */
package com.selvomex.readyapp.ui;

import com.selvomex.readyapp.devices.NetworkManager;

public final class NetworkDeviceListFragmentInjector {
	public static void injectNetworkManager(NetworkDeviceFilterableListFragment fragment, NetworkManager networkManager) {
		fragment.networkManager = networkManager;
	}
}
