/*
 * Connects to readers over Bluetooth RFCOMM using the Serial Port Profile, with one Connection
 * thread per reader. The connections map holds an entry from connect until disconnect,
 * cancelPending or a failure removes it. Whichever side removes the entry is the one that reports
 * the end, so a loss is never reported twice. start must run first, because it sets the adapter
 * that connection threads and stopScan use. All events leave through the service Handler as
 * messages, and state changes are also stored on the ReaderDevice itself.
 */
package com.selvomex.androidutils.reader.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.selvomex.androidutils.reader.DeviceFrame;
import com.selvomex.androidutils.reader.ReaderDevice;
import com.selvomex.androidutils.reader.ReaderTransport;

import app.util.AppLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Bluetooth serial (SPP, RFCOMM) transport to the readers. Each device gets its own socket and
 * reading thread; events go to the service handler as messages (what, arg1, obj):
 * 1 state change (arg1 = device state, 2 = connected), 2 data (DeviceFrame), 3 connected or found by
 * discovery (the device list adds it), 4 cancelled or discovery finished, 5 disconnected, 7 connection lost,
 * 8/9/10 notify not connected/connecting/connected.
 */
public class DefaultTransport implements ReaderTransport {
	private static final String TAG = "DefaultTransport";
	/**
	 * The well-known Serial Port Profile service UUID.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Stored on the ReaderDevice and sent as arg1 of the state change message.
	 */
	private static final int STATE_NONE = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;

	private static final int MSG_STATE_CHANGE = 1;
	private static final int MSG_DATA = 2;
	private static final int MSG_CONNECTED = 3;
	private static final int MSG_CANCELLED = 4;
	private static final int MSG_DISCONNECTED = 5;
	private static final int MSG_CONNECTION_LOST = 7;
	private static final int NOTIFY_NOTCONNECTED = 8;
	private static final int NOTIFY_CONNECTING = 9;
	private static final int NOTIFY_CONNECTED = 10;

	private final Handler handler;
	/**
	 * Readers that connect was called for. disconnect leaves them here; only stop clears the list.
	 * getConnectedDevices returns this list itself, not a copy.
	 */
	private final List<ReaderDevice> devices = new CopyOnWriteArrayList<>();
	private final Map<ReaderDevice, Connection> connections = new ConcurrentHashMap<>();
	/**
	 * Null until start runs.
	 */
	private BluetoothAdapter adapter;

	/** Readers found while a discovery runs; the discovery's end is reported like a cancel. */
	private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The end of discovery is posted with the same what as cancelPending, so the handler
			// treats both alike.
			if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
				post(MSG_CANCELLED, null);
				return;
			}
			BluetoothDevice found = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Devices that report no name are skipped, because the name is needed to work out the
			// reader type.
			String name = found != null ? found.getName() : null;
			if (name != null) {
				ReaderDevice device = new ReaderDevice(name, found.getAddress(), ReaderDevice.getConnectDeviceType(name));
				device.setBluetoothDevice(found);
				// Found devices use the same what as a finished connection, so the handler adds
				// them to its list either way.
				post(MSG_CONNECTED, device);
			}
		}
	};

	public DefaultTransport(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void start(Context ctx) {
		BluetoothManager manager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
		// Falls back to the default adapter when no BluetoothManager service is returned.
		adapter = manager != null ? manager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		ctx.registerReceiver(discoveryReceiver, filter);
	}

	@Override
	public void stop(Context ctx) {
		// unregisterReceiver throws IllegalArgumentException on Android for a receiver that is not
		// registered, so stop only works after start.
		ctx.unregisterReceiver(discoveryReceiver);
		disconnectAll();
		devices.clear();
	}

	@Override
	public void connect(ReaderDevice device) {
		// Any entry, including one that is still connecting, makes a repeated connect do nothing.
		if (connections.containsKey(device)) {
			return;
		}
		if (!devices.contains(device)) {
			devices.add(device);
		}

		Connection connection = new Connection(device);
		// The entry is added before the thread starts, so a disconnect during the connect attempt
		// finds and closes the connection.
		connections.put(device, connection);
		setState(device, STATE_CONNECTING);
		post(NOTIFY_CONNECTING, device);
		connection.start();
	}

	@Override
	public void disconnect(ReaderDevice device) {
		// Removing the entry first makes the thread's own remove return null, so it posts no
		// second loss. The messages below are sent even if the device had no connection.
		Connection connection = connections.remove(device);
		if (connection != null) {
			connection.close();
		}
		setState(device, STATE_NONE);
		post(MSG_DISCONNECTED, device);
		post(NOTIFY_NOTCONNECTED, device);
	}

	@Override
	public void stopScan() {
		// Cancelling discovery can throw SecurityException when the Bluetooth permission is
		// missing; that case is only logged.
		try {
			if (adapter != null && adapter.isDiscovering()) {
				adapter.cancelDiscovery();
			}
		} catch (SecurityException e) {
			AppLog.logWarn(TAG, "No permission to stop discovery: " + e.getMessage());
		}
	}

	@Override
	public void disconnectAll() {
		// The keys are copied because disconnect removes entries while this loop runs.
		for (ReaderDevice device : new ArrayList<>(connections.keySet())) {
			disconnect(device);
		}
	}

	@Override
	public void sendFrame(ReaderDevice device, byte[] data) {
		Connection connection = connections.get(device);
		// write fails while the socket is still connecting, because output is null then. A frame
		// that is not sent is dropped and only logged.
		if (connection == null || !connection.write(data)) {
			AppLog.logWarn(TAG, "Frame not sent, no connection to " + device);
		}
	}

	@Override
	public List<ReaderDevice> getConnectedDevices() {
		return devices;
	}

	@Override
	public void cancelPending() {
		for (Connection connection : new ArrayList<>(connections.values())) {
			// Only connections that are not yet connected are dropped. MSG_CANCELLED is sent even
			// when nothing was pending.
			if (connection.device.getState() != STATE_CONNECTED) {
				connections.remove(connection.device);
				connection.close();
				setState(connection.device, STATE_NONE);
			}
		}
		handler.obtainMessage(MSG_CANCELLED).sendToTarget();
	}

	private void setState(ReaderDevice device, int state) {
		device.setState(state);
		handler.obtainMessage(MSG_STATE_CHANGE, state, 0, device).sendToTarget();
	}

	private void post(int what, Object obj) {
		handler.obtainMessage(what, obj).sendToTarget();
	}

	/**
	 * One socket: connects, then reads until the socket closes.
	 */
	private class Connection extends Thread {
		final ReaderDevice device;
		/**
		 * These fields are shared between this thread and callers of write and close, so they are
		 * volatile.
		 */
		private volatile BluetoothSocket socket;
		private volatile OutputStream output;
		private volatile boolean closed;

		Connection(ReaderDevice device) {
			this.device = device;
			setName("BtConnection-" + device.getAddress());
		}

		@Override
		public void run() {
			InputStream input;
			try {
				BluetoothDevice bluetoothDevice = device.getBluetoothDevice();
				// Readers that were not found by discovery are looked up by address, and the
				// result is cached on the device.
				if (bluetoothDevice == null) {
					bluetoothDevice = adapter.getRemoteDevice(device.getAddress());
					device.setBluetoothDevice(bluetoothDevice);
				}
				// Discovery is stopped before connecting, since Android advises that a running
				// discovery slows down connections.
				if (adapter.isDiscovering()) {
					adapter.cancelDiscovery();
				}
				socket = bluetoothDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				// Blocks until the socket connects or throws.
				socket.connect();
				input = socket.getInputStream();
				output = socket.getOutputStream();
			} catch (IOException | RuntimeException e) {
				AppLog.logWarn(TAG, "Connect to " + device + " failed: " + e.getMessage());
				closeSocket();
				// closed means disconnect or cancelPending already handled this device; the remove
				// result ensures only one path reports the loss.
				if (!closed && connections.remove(device) != null) {
					setState(device, STATE_NONE);
					post(MSG_CONNECTION_LOST, device);
					post(NOTIFY_NOTCONNECTED, device);
				}
				return;
			}

			// close() can run while connect is blocked; in that case nothing is posted and the
			// socket is closed.
			if (closed) {
				closeSocket();
				return;
			}

			setState(device, STATE_CONNECTED);
			post(MSG_CONNECTED, device);
			post(NOTIFY_CONNECTED, device);

			byte[] buffer = new byte[1024];
			try {
				int count;
				// Loops until end of stream (-1) or an IOException, which also happens when
				// close() shuts the socket. Each chunk is copied because the buffer is reused.
				while ((count = input.read(buffer)) >= 0) {
					if (count > 0) {
						post(MSG_DATA, new DeviceFrame(device, Arrays.copyOf(buffer, count)));
					}
				}
			} catch (IOException e) {
				AppLog.logInfo(TAG, "Connection to " + device + " ended: " + e.getMessage());
			}

			closeSocket();
			if (!closed && connections.remove(device) != null) {
				setState(device, STATE_NONE);
				post(MSG_CONNECTION_LOST, device);
				post(NOTIFY_NOTCONNECTED, device);
			}
		}

		boolean write(byte[] data) {
			OutputStream out = output;
			if (out == null) {
				return false;
			}
			try {
				// Synchronized so that frames from concurrent sendFrame calls are not interleaved
				// on the stream.
				synchronized (this) {
					out.write(data);
					out.flush();
				}
				return true;
			} catch (IOException e) {
				AppLog.logWarn(TAG, "Write to " + device + " failed: " + e.getMessage());
				return false;
			}
		}

		void close() {
			// closed is set before the socket is closed, so the reading thread, which fails on the
			// closed socket, skips the loss report.
			closed = true;
			closeSocket();
		}

		private void closeSocket() {
			BluetoothSocket s = socket;
			if (s != null) {
				try {
					s.close();
				} catch (IOException e) {
					AppLog.logDebug(TAG, "Close failed: " + e.getMessage());
				}
			}
		}
	}
}
