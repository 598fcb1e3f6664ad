/*
 * Runs as a bound and sticky started Android service that owns one ReaderTransport and relays its
 * events to registered ReaderServiceListeners. onCreate builds a DefaultTransport around a
 * ServiceHandler. The handler dispatches each message by its code to listener notifications,
 * reconnect logic or foreground-notification updates, on the thread that created the service. A
 * lost connection starts a retry cycle of up to maxRetries reconnects, each posted RECONNECT_DELAY
 * ms later; reconnectEnabled, reconnectRequested, reconnectAllowed and reconnectScheduled gate it.
 * The foreground notification is rebuilt from the last recorded state and launch activity whenever
 * either changes.
 */
package com.selvomex.androidutils.reader;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.selvomex.androidutils.reader.transport.DefaultTransport;

import com.selvomex.readyapp.R;
import app.util.AppLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ReaderService extends Service implements ReaderServiceController, ServiceConnection {

	private static final String TAG = "ReaderService";
	/**
	 * Delay in milliseconds before each posted reconnect attempt, so three retries span at least
	 * six seconds.
	 */
	private static final long RECONNECT_DELAY = 2000;
	private static final int MSG_STATE_CHANGE = 1;
	private static final int MSG_DATA = 2;
	private static final int MSG_CONNECTED = 3;
	private static final int MSG_CANCELLED = 4;
	private static final int MSG_DISCONNECTED = 5;
	private static final int MSG_DEVICE_LOST = 6;
	/**
	 * Posted only by scheduleReconnect and removed in bulk by cancelReconnect, which drops every
	 * pending retry at once.
	 */
	private static final int MSG_RECONNECT = 100;
	@Override
	public List<ReaderDevice> getConnectedDevices() {
		return transport.getConnectedDevices();
	}

	/**
	 * Set by NOTIFY_CONNECTING and cleared by NOTIFY_CONNECTED or NOTIFY_NOTCONNECTED; read by
	 * isConnecting.
	 */
	private boolean connecting = false;
	/**
	 * Set through setReconnectEnabled; either this flag or reconnectRequested lets
	 * scheduleReconnect retry.
	 */
	private boolean reconnectEnabled = false;

	/**
	 * Holds the service weakly so queued messages do not keep a destroyed service alive; messages
	 * that arrive after it is collected are dropped.
	 */
	private static class ServiceHandler extends Handler {

		private final WeakReference<ReaderService> serviceRef;

		public ServiceHandler(ReaderService service) {
			this.serviceRef = new WeakReference<>(service);
		}

		@Override
		public void handleMessage(Message m) {
			ReaderService service = this.serviceRef.get();
			if (service == null)
				return;
			
			switch(m.what) {
			case MSG_DATA: {
				DeviceFrame frame = (DeviceFrame) m.obj;
				service.notifyFrameReceived(frame.device, frame.data);
				break;
			}
			case MSG_STATE_CHANGE:
				// State 2 is connected, as in ReaderDevice.isConnected()
				service.notifyDeviceStateChanged((ReaderDevice)m.obj, m.arg1 == 2);
				break;
			case MSG_CONNECTED:
				service.notifyDeviceConnected((ReaderDevice)m.obj);
				break;
			// Disconnect notifies listeners, then cancels any pending reconnect and clears
			// reconnectRequested.
			case MSG_DISCONNECTED:
				service.handleDisconnect((ReaderDevice)m.obj);
				break;
			case MSG_CONNECTION_LOST:
				service.resetAndRetry((ReaderDevice)m.obj);
				break;
			case MSG_CANCELLED:
				service.notifyAllDisconnected();
				service.notifyingListeners = false;
				break;
				
			case MSG_RECONNECT:
				service.reconnectIfNotConnected((ReaderDevice) m.obj);
				break;
			
			case MSG_DEVICE_LOST:
				service.handleDeviceLost((ReaderDevice)m.obj);
				break;
			case NOTIFY_CONNECTED:
				service.setConnectionState(ConnectionState.Connected);
				service.connecting = false;
				AppLog.logInfo(TAG, "Notify Connected");
				break;
			case NOTIFY_CONNECTING:
				service.setConnectionState(ConnectionState.Connecting);
				service.connecting = true;
				AppLog.logInfo(TAG, "Notify Connecting");
				break;
			case NOTIFY_NOTCONNECTED:
				// Falls back to Connected while the transport still lists a device, so one device
				// dropping does not show NotConnected while another remains.
				service.setConnectionState(service.transport.getConnectedDevices().size() > 0 ? ConnectionState.Connected : ConnectionState.NotConnected);
				service.connecting = false;
				AppLog.logInfo(TAG, "Notify NotConnected");
				break;
			}
		}
	}
	
	/**
	 * Retry budget: retriesLeft counts down from maxRetries and equals it only before the first
	 * attempt of a cycle.
	 */
	private int maxRetries = 3;
	private int retriesLeft = maxRetries;
	private boolean foregroundEnabled = true;
	private ConnectionState notificationState = ConnectionState.None;
	private Class<? extends Activity> notificationActivity = null;

	
	private ReaderTransport transport;
	private ServiceHandler handler;
	
	private final List<ReaderServiceListener> listeners = new ArrayList<ReaderServiceListener>();

	/**
	 * When false, resetAndRetry skips scheduling once and then sets it back to true; connectOnce
	 * and cancelAll clear it.
	 */
	boolean reconnectAllowed = true;
	/**
	 * Set when a retry cycle starts; while it is set, a lost device spends another retry instead
	 * of being forgotten. Only cancelReconnect clears it.
	 */
	boolean reconnectScheduled = false;

	private boolean notifyingListeners;

	private void notifyDeviceDiscovered(ReaderDevice device) {
		synchronized (listeners) {
			// Iterating a copy means a listener that adds or removes listeners from its callback
			// cannot break this loop; the lock is reentrant, so such calls on this thread do not
			// block.
			List<ReaderServiceListener> toNotify = new ArrayList<ReaderServiceListener>(listeners);
			for (ReaderServiceListener l : toNotify) {
				l.onDeviceDiscovered(device);
			}
		}
	}

	private void notifyDeviceDisconnected(ReaderDevice device) {
		synchronized (listeners) {
			List<ReaderServiceListener> toNotify = new ArrayList<ReaderServiceListener>(listeners);
			for (ReaderServiceListener l : toNotify) {
				l.onDeviceDisconnected(device);
			}
		}
	}

	private void notifyConnectFailed(ReaderDevice device) {
		synchronized (listeners) {
			List<ReaderServiceListener> toNotify = new ArrayList<ReaderServiceListener>(listeners);
			for (ReaderServiceListener l : toNotify) {
				l.onConnectFailed(device);
			}
		}
	}

	private void notifyDeviceConnected(ReaderDevice device) {
		synchronized (listeners) {
			List<ReaderServiceListener> toNotify = new ArrayList<ReaderServiceListener>(listeners);
			for (ReaderServiceListener l : toNotify) {
				l.onDeviceConnected(device);
			}
		}
	}

	private void notifyConnectionLost(ReaderDevice device) {
		synchronized (listeners) {
			List<ReaderServiceListener> toNotify = new ArrayList<ReaderServiceListener>(listeners);
			for (ReaderServiceListener l : toNotify) {
				l.onConnectionLost(device);
			}
		}
	}

	private void handleDisconnect(ReaderDevice device) {
		notifyDeviceDisconnected(device);
		cancelReconnect();
	}

	private void notifyAllDisconnected() {
		synchronized (listeners) {
			List<ReaderServiceListener> toNotify = new ArrayList<ReaderServiceListener>(listeners);
			for (ReaderServiceListener l : toNotify) {
				l.onAllDisconnected();
			}
		}
	}

	/**
	 * Example: with maxRetries 3, retriesLeft becomes 3 and scheduleReconnect posts the first
	 * reconnect, leaving 2. Each later MSG_DEVICE_LOST while reconnectScheduled is set spends one
	 * more, and the fourth call reports onConnectFailed. This applies only while reconnectEnabled
	 * or reconnectRequested is set.
	 */
	private void resetAndRetry(ReaderDevice device) {
		retriesLeft = maxRetries;
		if (reconnectAllowed) {
			reconnectScheduled = true;
			scheduleReconnect(device);
		}
		reconnectAllowed = true;
	}

	private void reconnectIfNotConnected(ReaderDevice device) {
		// Skips the attempt when the device reconnected during the delay or the message carried no
		// device.
		if (device != null && !device.isConnected()) {
			reconnectDevice(device);
		}
	}

	private void reconnectDevice(ReaderDevice device) {
		transport.connect(device);
	}

	private final IBinder binder = new ReaderBinder(this);

	private final LocaleReceiver localeReceiver = new LocaleReceiver(this);

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		AppLog.logInfo(TAG, "ReaderService onCreate started");

		createNotificationChannel();

		this.handler = new ServiceHandler(this);
		registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));

		// The transport exists before any notification is built, since a Connected notification
		// reads its device list.
		transport = new DefaultTransport(handler);
		transport.start(this);

		// Starts the service in the foreground right away with the NotConnected notification, as
		// foregroundEnabled defaults to true.
		setConnectionState(ConnectionState.NotConnected);

		AppLog.logInfo(TAG, "ReaderService onCreate finished");
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(localeReceiver);
		transport.stop(this);
		// Dropping queued messages stops pending reconnects from calling the transport after it is
		// set to null.
		handler.removeCallbacksAndMessages(null);

		transport = null;
		handler = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AppLog.logDebug(TAG, "Received start id " + startId + ": " + intent);
		// START_STICKY asks the system to recreate the service after it is killed for memory.
		return START_STICKY;
	}

	private void scheduleReconnect(ReaderDevice device) {
		// With neither flag set, no retry happens and the code falls through to report
		// onConnectFailed.
		if (!reconnectEnabled && !reconnectRequested) {
			AppLog.logInfo(TAG, "Reconnect not enabled... ");
		} else {
			// A null device cannot be reconnected, so the budget is emptied and the call fails at
			// once.
			if (device == null) {
				retriesLeft = 0;
			}

			// Listeners hear onConnectionLost only on the first call of a cycle, while the budget
			// is still full.
			if (retriesLeft == maxRetries) {
				notifyConnectionLost(device);
			}
			if (retriesLeft > 0) {
				retriesLeft--;
				AppLog.logInfo(TAG, "Attempt reconnect, retries left : " + retriesLeft);
				Message reconnectMsg = handler.obtainMessage(MSG_RECONNECT, device);
				handler.sendMessageDelayed(reconnectMsg, RECONNECT_DELAY);
				return;
			} else {
				AppLog.logInfo(TAG, "Not more reconnect attempts... ");
				// A one-shot enableReconnect request ends once retries run out.
				reconnectRequested = false;
			}
		}
		notifyConnectFailed(device);
	}

	@Override
	public void disconnectAll() {
		transport.stopScan();
	}

	/**
	 * Always clears the one-shot request, but removes queued MSG_RECONNECT messages only when a
	 * cycle was started.
	 */
	private void cancelReconnect() {
		reconnectRequested = false;
		if (reconnectScheduled) {
			reconnectScheduled = false;
			handler.removeMessages(MSG_RECONNECT);
		}
	}

	@Override
	public void connectOnce(ReaderDevice device) {
		reconnectAllowed = false;
		transport.connect(device);
	}

	@Override
	public void forgetAndConnect(ReaderDevice device) {
		ConnectedDevicesStore.removeConnectedDevice(getApplicationContext(), device);
		transport.connect(device);
	}

	private void handleDeviceLost(ReaderDevice device) {
		// The lost device is reported to listeners as discovered again.
		notifyDeviceDiscovered(device);

		// During a retry cycle the loss spends one retry; otherwise the device is removed from the
		// stored devices.
		if (reconnectScheduled) {
			scheduleReconnect(device);
		} else {
			ConnectedDevicesStore.removeConnectedDevice(getApplicationContext(), device);
		}
	}

	@Override
	public void addListener(ReaderServiceListener listener) {
		synchronized (listeners) {
			// Duplicates are skipped, so a listener registered twice is still notified once per
			// event.
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	@Override
	public void stopForegroundNotification() {
		foregroundEnabled = false;
		// Passing true also removes the notification; foregroundEnabled stays false, so later
		// state changes do not show it again.
		stopForeground(true);
	}

	@Override
	public void createNotificationChannel() {
		// Notification channels exist only from Android O on; older versions skip this.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			AppLog.logInfo(TAG, "Updating notification channel setup");

			// Set up the same channel used for foreground notification
			NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			NotificationChannelGroup internalGroup = new NotificationChannelGroup(NOTIFICATION_CHANNEL_GROUP,
					getString(R.string.connectivity_notification_group_name));
			nm.createNotificationChannelGroup(internalGroup);

			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.reader_device_notification_channel_name),
					NotificationManager.IMPORTANCE_LOW);
			channel.setGroup(NOTIFICATION_CHANNEL_GROUP);
			channel.setShowBadge(true);
			channel.enableVibration(false);
			channel.setVibrationPattern(null);
			channel.enableLights(false);
			// Private visibility hides the notification's content on a secure lock screen.
			channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			nm.createNotificationChannel(channel);
		}
	}

	private static final int MSG_CONNECTION_LOST = 7;

	private static final int NOTIFY_NOTCONNECTED = 8;
	private static final int NOTIFY_CONNECTING = 9;
	private static final int NOTIFY_CONNECTED = 10;
	private static final String NOTIFICATION_CHANNEL_GROUP = "Connectivity";
	private static final String NOTIFICATION_CHANNEL_ID = "ReaderDeviceConnectivity";

	/**
	 * One-shot request from enableReconnect; cleared when retries run out or a reconnect is
	 * cancelled.
	 */
	private boolean reconnectRequested = false;

	@Override
	public void startForegroundNotification() {
		foregroundEnabled  = true;
		updateForeground(notificationState, notificationActivity);
	}

	@Override
	public boolean isConnecting() {
		return connecting;
	}

	@Override
	public void enableReconnect() {
		reconnectRequested = true;
	}


	private void notifyFrameReceived(ReaderDevice device, byte[] data) {
		synchronized (listeners) {
			List<ReaderServiceListener> toNotify = new ArrayList<ReaderServiceListener>(listeners);
			for (ReaderServiceListener l : toNotify) {
				l.onDataReceived(device, data);
			}
		}
	}

	private void notifyDeviceStateChanged(ReaderDevice device, boolean active) {
		synchronized (listeners) {
			List<ReaderServiceListener> toNotify = new ArrayList<ReaderServiceListener>(listeners);
			for (ReaderServiceListener l : toNotify) {
				l.onDeviceStateChanged(device, active);
			}
		}
	}

	private Notification buildNotification(ConnectionState state, Class<? extends Activity> actClass) {
		Notification.Builder nb = new Notification.Builder(this);
		nb.setContentTitle(getString(R.string.app_name));
		// Mark as ongoing so it cannot be swiped away.
		nb.setOngoing(true);

		// Recording state and activity here lets startForegroundNotification and
		// setNotificationActivity rebuild the same notification later. Nothing is recorded while
		// foreground is disabled, because updateForeground returns before reaching this.
		this.notificationState = state;
		this.notificationActivity = actClass;
		
		switch (state) {
		case NotConnected:
			nb.setSmallIcon(R.drawable.ic_stat_notconnected);
			nb.setContentText(getString(R.string.notconnected_notification_text));
			break;
			
		case Connecting:
			nb.setSmallIcon(R.drawable.connecting_animation);
			nb.setContentText(getString(R.string.connecting_notification_text));
			break;
			
		case Connected:
			Notification.InboxStyle list = new Notification.InboxStyle();
			list.setBigContentTitle(getString(R.string.connected_devices_notification_text));
			List<ReaderDevice> devices = transport.getConnectedDevices();
			for (ReaderDevice dev : devices) {
				list.addLine(dev.getDeviceTypeString(getApplicationContext()) + ": " + dev.getName());
			}
			
			nb.setSmallIcon(R.drawable.ic_stat_connected);
			// Example: with two connected devices the text is formatted with "2", and the expanded
			// view lists one "type: name" line per device.
			nb.setContentText(String.format(getString(R.string.connected_to_devices_notification_text), String.valueOf(devices.size())));
			
			nb.setStyle(list);
			break;
			
		case LostConnection:
			nb.setSmallIcon(R.drawable.ic_stat_notconnected);
			nb.setContentText(getString(R.string.notconnected_notification_text));
			break;
		}
		
		if (this.notificationActivity != null) {
			Intent intent = new Intent(this, notificationActivity);
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			// Clear-top and single-top bring an existing activity instance forward instead of
			// stacking a new one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);
			nb.setContentIntent(pi);
		}
		
		applyChannel(nb);
		return nb.build();
	}
	
	private void applyChannel(Notification.Builder nb) {
		// setChannelId exists only from Android O on, matching the channel created in
		// createNotificationChannel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nb.setChannelId(NOTIFICATION_CHANNEL_ID);
		}
	}
	
	@Override
	public void cancelAll() {
		// Applies the same reconnect suppression as connectOnce, then cancels pending transport
		// work.
		reconnectAllowed = false;
		transport.cancelPending();
	}

	/**
	 * Update the state of this foreground service, creating an Android
	 * status-bar notification.
	 */
	public void updateForeground(ConnectionState state, Class<? extends Activity> actClass) {
		if (!foregroundEnabled) {
			return;
		}
		Notification not = buildNotification(state, actClass);
		// Reuses one notification id, so each call replaces the shown notification.
		startForeground(R.id.connectionstatus_notification, not);
	}
	
	public void setConnectionState(ConnectionState state) {
		updateForeground(state, this.notificationActivity);
	}
	
	@Override
	public void setNotificationActivity(Class<? extends Activity> actClass) {
		// Keeps the current state and only swaps the activity opened by tapping the notification.
		updateForeground(notificationState, actClass);
	}
	
	@Override
	public void sendFrame(ReaderDevice device, byte[] data) {
		transport.sendFrame(device, data);
	}
	
	@Override
	public void stopScanning() {
		transport.disconnectAll();
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		// Unused.
		
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		// Unused.
		
	}

	@Override
	public boolean hasConnectedDeviceOfType(ConnectDeviceType type) {
		// Devices are filtered by isConnected as well as type, since the transport list holds
		// every device it handles.
		for (ReaderDevice device : getConnectedDevices()) {
			if (device.isConnected() && device.getDeviceType() == type) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void setReconnectEnabled(boolean reconnect) {
		this.reconnectEnabled = reconnect;
	}

	@Override
	public void connect(ReaderDevice device) {
		transport.connect(device);
	}

	@Override
	public boolean isAnyDeviceConnected() {
		for (ReaderDevice device : getConnectedDevices()) {
			if (device.isConnected()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void disconnect(ReaderDevice device) {
		// Cancelling first keeps a queued reconnect from reopening the device after it is dropped.
		cancelReconnect();
		transport.disconnect(device);
	}

	@Override
	public void removeListener(ReaderServiceListener listener) {
		synchronized (listeners) {
			if (listeners.contains(listener)) {
				listeners.remove(listener);
			}
		}
	}
	
	
}
