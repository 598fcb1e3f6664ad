package com.selvomex.androidutils.reader;

import android.app.Activity;

import java.util.List;

/**
 * Interface for communicating with the main Android service.
 */
public interface ReaderServiceController {
	/**
	 * A coarse connection state shown in the service notification
	 */
	public enum ConnectionState {
		/**
		 * Initial notificationState before any notification has been built.
		 */
		None,
		 /**
		  * No reader devices are connected
		  */
		NotConnected,
		
		/**
		 * At least one reader is in the process of connecting
		 */
		Connecting,
		
		/**
		 * At least one reader is connected
		 */
		Connected,

		/**
		 * Shown with the same icon and text as NotConnected.
		 */
		LostConnection
	}
	
	/**
	 * Add a listener to this service
	 */
	void addListener(ReaderServiceListener l);
	
	/**
	 * Remove a previously registered listener
	 */
	void removeListener(ReaderServiceListener l);

	/**
	 * @return true when ANY device is currently connected (not just discovered).
	 */
	boolean isAnyDeviceConnected();

	/**
	 * Connect to the supplied device.
	 */
	public void connect(ReaderDevice device);

	/**
	 * Connect to the supplied device; the next connection loss does not
	 * trigger a reconnect.
	 */
	void connectOnce(ReaderDevice device);

	/**
	 * Remove the device from the stored devices, then connect to it.
	 */
	void forgetAndConnect(ReaderDevice device);

	/**
	 * Drop connection to the passed device and cancel any reconnect-procedure that might
	 * be in progress.
	 */
	public void disconnect(ReaderDevice device);
	
	/**
	 * Send the passed frame to the supplied reader-device.
	 */
	public void sendFrame(ReaderDevice device, byte[] frame);

	/**
	 * Enable the ReaderService to reconnect devices whose connection is lost
	 */
	public void setReconnectEnabled(boolean active);
	
	/**
	 * Rebuilds the notification with the last state; the change is lost while the foreground
	 * notification is stopped.
	 */
	public void setNotificationActivity(Class<? extends Activity> actClass);

	/**
	 * Cancels pending transport work, and the next lost connection is not reconnected.
	 */
	void cancelAll();

	/**
	 * Remove the Android notification which is persistent during connection
	 */
	void stopForegroundNotification();

    /**
     * Set up the notification channel used by the connection notification
     */
    void createNotificationChannel();

	/**
	 * Popup the Android notification which is persistent during connection
	 */
	void startForegroundNotification();

	/**
	 * True from the Connecting notification until the next Connected or NotConnected one.
	 */
	boolean isConnecting();

	/**
	 * Calling this on the reader service will request a device to reconnect if
	 * it gets disconnected or if a reconnect is pending.
	 */
	void enableReconnect();

	void disconnectAll();

	void stopScanning();

	/**
	 * Requires the connected state, not just presence in the transport's device list.
	 */
	boolean hasConnectedDeviceOfType(ConnectDeviceType type);

	List<ReaderDevice> getConnectedDevices();
}
