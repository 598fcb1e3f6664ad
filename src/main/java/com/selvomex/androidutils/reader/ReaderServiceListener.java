package com.selvomex.androidutils.reader;

/**
 * Implementing class will receive data-received and state-changed events from
 * the current transport. The device parameter refers to what device the event
 * originated from. The implementing class must be able to handle events from
 * several devices simultaneously. 
 */
public interface ReaderServiceListener {
	void onDataReceived(ReaderDevice device, byte[] frameHex);
	void onDeviceConnected(ReaderDevice device);
	void onDeviceDisconnected(ReaderDevice device);
	void onDeviceDiscovered(ReaderDevice device);
	/**
	 * active is true only when the transport reported state 2, the connected value in
	 * ReaderDevice.
	 */
	void onDeviceStateChanged(ReaderDevice device, boolean active);

	/**
	 * Sent once on cancellation, not per device, so no device is named.
	 */
	void onAllDisconnected();

	/**
	 * Sent once per loss, before the first reconnect attempt, and only when reconnect is enabled
	 * or requested.
	 */
	void onConnectionLost(ReaderDevice device);

	/**
	 * This is typically sent to indicate connection could not be reached, by
	 * the current transport.
	 */
	void onConnectFailed(ReaderDevice device);

}
