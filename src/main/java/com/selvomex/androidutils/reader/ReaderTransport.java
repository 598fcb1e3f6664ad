package com.selvomex.androidutils.reader;

import android.content.Context;

import java.util.List;

/**
 * Interface for a device type that can connect to a discovered reader device
 */
public interface ReaderTransport {

	/**
	 * Initialize the transport, called prior to first usage
	 */
	void start(Context ctx);
	
	/**
	 * Signal that the current transport is no longer needed, so release resources.
	 */
	void stop(Context ctx);

	/**
	 * Connect to a specific reader-device
	 */
	void connect(ReaderDevice device);
	
	/**
	 * Disconnect from a specific reader device
	 */
	void disconnect(ReaderDevice device);

	/**
	 * Stop any active discovery.
	 */
	void stopScan();

	/**
	 * Terminate all active connections.
	 */
	void disconnectAll();

	/**
	 * Send the specified frame of data to the supplied device.
	 */
	void sendFrame(ReaderDevice device, byte[] data);

	/**
	 * Devices currently handled by the transport.
	 */
	List<ReaderDevice> getConnectedDevices();

	/**
	 * Cancel all ongoing tasks
	 */
	void cancelPending();
}
