/*
 * Sits between app code and the bound reader service: it receives service events through
 * connectionCallback, turns incoming bytes into KMP packets for the optical BTO device or telegram
 * frames for BCU devices, and fans them out to listener lists while feeding each device's
 * BcuStateHandler. Writes in the other direction go through writeBytes to the connection
 * controller. setService must run first, since many methods use connection; with a null argument
 * it binds the service, registers saved devices once bound and starts a keep-alive thread that
 * polls BCU devices every 100 ms. Firmware JSON is read from assets on a background task whose
 * outcome reaches the state machine as an event.
 */
package com.selvomex.androidutils.reader;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.SystemClock;

import common.lib.app.AppConfig;
import app.util.AppLog;
import app.errors.FrameException;
import app.meter.identity.Codec;
import app.telegram.model.AckPacket;
import app.telegram.model.KmpPacket;
import app.frame.FrameParser;
import reader.protocol.command.ConfigResponse;
import reader.protocol.command.FrameInfoResponse;
import reader.protocol.command.GetStatusCommand;
import telegram.TelegramBuilder;
import telegram.TelegramSnapshot;
import meter.base.ByteArrays;
import meter.base.ByteStringDecoder;
import app.vendor.json.JsonDeserializer;
import com.selvomex.androidutils.bcumanager.BcuDeviceCallbacks;
import com.selvomex.androidutils.bcumanager.BcuFirmware;
import com.selvomex.androidutils.bcumanager.BcuStateHandler;
import com.selvomex.androidutils.bcumanager.BcuStateMachine;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages the reader devices (BCU and optical BTO) through the reader service. It handles connect, disconnect,
 * keep-alive, firmware loading and listeners for data received from and written to the devices.
 */
public class ReaderManager {

    private static final String LOG_TAG = "ReaderManager";

    /**
     * Registered on the service in setService and removed in shutdown; each callback logs, drives
     * the device's state handler where it does so, and locks the listener list it walks.
     */
    public ReaderServiceListener connectionCallback = new ReaderServiceListener() {

        // Logs a connect failure, sends Disconnected to the state machine and tells each
        // connection listener the device is lost.
        @Override
        public void onDeviceDiscovered(ReaderDevice device) {
            AppLog.logInfo(LOG_TAG, device.getName() + ": Connect failed");
            device.getStateHandler().handleEvent(BcuStateMachine.BcuEvent.Disconnected);
            synchronized (connectionListeners) {
                for (ReaderDeviceCallback listener : connectionListeners) {
                    listener.onDeviceLost(device);
                }
            }
        }

        // Forwards to the reader listeners only; the state handler is not touched here.
        @Override
        public void onDeviceConnected(ReaderDevice device) {
            synchronized (readerListeners) {
                for (ConnectionListener listener : readerListeners) {
                    listener.onDeviceChanged(device);
                }
            }
        }

        // Logs a lost connection, sends Disconnected to the state machine and reports
        // onDeviceFailed. Listeners are walked over a copy, so one that unregisters itself inside
        // the callback changes the original list rather than the one being iterated.
        @Override
        public void onConnectFailed(ReaderDevice device) {
            AppLog.logInfo(LOG_TAG, device.getName() + ": Connection lost");
            device.getStateHandler().handleEvent(BcuStateMachine.BcuEvent.Disconnected);
            synchronized (connectionListeners) {
                ArrayList<ReaderDeviceCallback> listeners = new ArrayList<ReaderDeviceCallback>(connectionListeners);
                for (ReaderDeviceCallback listener : listeners) {
                        listener.onDeviceFailed(device);
                }
            }
        }

        // Persists the device through ConnectedDevicesStore, which registerDevices reads back on
        // the next bind to connect it again.
        @Override
        public void onDeviceDisconnected(ReaderDevice device) {
            ConnectedDevicesStore.addConnectedDevice(context, device);

            AppLog.logInfo(LOG_TAG, device.getName() + ": Connection established");
        }

        // Handling is split by device type; an exception from decoding or from a listener is
        // caught at the end and logged with the raw bytes instead of reaching the service.
        @Override
        public void onDataReceived(ReaderDevice device, byte[] data) {
            try {
                switch (device.getDeviceType()) {
                    case BTO:
                        // Collect the bytes until a KMP frame end (0x0D) or an ACK (0x06) arrives
                        for (byte b : data) {
                            // rawBuffer lives across calls, so a packet split over several
                            // deliveries is joined: bytes A, B in one call and C, 0x0D in the next
                            // give one four-byte array A B C 0x0D. The terminator stays in the
                            // array passed to Codec.decode.
                            rawBuffer.add(b);
                            if (b == 0x0D) {
                                byte[] rawDataBuffer = ByteArrays.toArray(rawBuffer);
                                // Cleared right after copying so the next packet starts empty.
                                rawBuffer.clear();
                                AppLog.logInfo(LOG_TAG, device.getName() + ": onDataReceived EOF RAW: " + ByteStringDecoder.toLogString(rawDataBuffer));
                                KmpPacket packet = Codec.decode(rawDataBuffer);
                                AppLog.logInfo(LOG_TAG, device.getName() +
                                        ": onDataReceived: " + ByteStringDecoder.toLogString(rawDataBuffer) + " (KMP " + packet.getClass().getSimpleName() + ")");
                                notifyDataReceived(device, rawDataBuffer, packet);
                            } else if (b == 0x06) {
                                // An ACK byte also ends the chunk; a lone 0x06 yields the one-byte
                                // array [0x06], reported with a new AckPacket instead of being
                                // decoded. Bytes after the last 0x0D or 0x06 stay buffered for the
                                // next call.
                                byte[] rawDataBuffer = ByteArrays.toArray(rawBuffer);
                                rawBuffer.clear();

                                AppLog.logInfo(LOG_TAG, device.getName() + ": onDataReceived: "
                                        + ByteStringDecoder.toLogString(rawDataBuffer) + " (KMP ACK)");
                                notifyDataReceived(device, rawDataBuffer, new AckPacket());
                            }
                        }
                        break;
                    case BCU:
                        // One delivery may hold several frames; null means the bytes were not
                        // recognised, and then nothing is forwarded.
                        List<TelegramSnapshot> frames = FrameParser.parseFrames(data);
                        if(frames == null){
                            AppLog.logInfo(LOG_TAG, device.getName() + ": onDataReceived: " + ByteStringDecoder.toLogString(data) + "(Unknown protocol type)");
                            break;
                        }
                        // Only used for logging: with three frames the lines carry multi=1,
                        // multi=2 and multi=3, while a single frame gets no suffix.
                        boolean hasMoreFrames = frames.size() > 1;
                        int frameNo = 0;
                        for (TelegramSnapshot frame : frames) {
                            frameNo++;
                            // FrameInfoResponse frames are still forwarded but do not reset the
                            // response timeout; every other frame does.
                            if(!(frame instanceof FrameInfoResponse)) {

                                if (frame instanceof ConfigResponse) {
                                    // ConfigResponse fills the device's battery and charging
                                    // fields from its revision and powerEnabled values.
                                    device.bcuBatteryLevel = ((ConfigResponse) frame).revision;
                                    device.chargingStatus = ((ConfigResponse) frame).powerEnabled;
                                }
                                device.resetResponseTimeoutTimer();
                            }

                            if (AppLog.isEnabled()) {
                                String log = String.format("%s: onDataReceived: %s (KmRf %s%s)", device.getName(),
                                        ByteStringDecoder.toLogString(data), frame.getClass().getSimpleName(), (hasMoreFrames ? " multi=" + frameNo : ""));
                                AppLog.logInfo(LOG_TAG, log);
                            }

                            // Each frame is forwarded together with the whole received array, not
                            // just the bytes of that frame.
                            synchronized (connectionListeners) {
                                List<ReaderDeviceCallback> listeners = new ArrayList<ReaderDeviceCallback>(connectionListeners);
                                for (ReaderDeviceCallback listener : listeners) {
                                    listener.onFrameSent(device, data, frame);
                                }
                            }
                            // Caught per frame so a state handler failure on one frame still lets
                            // the following frames of the same delivery be handled.
                            try {
                                device.getStateHandler().handleResponse(frame);
                            } catch (Exception e) {
                                AppLog.logError(LOG_TAG, "Error calling handleData on stateHandler", e);
                            }
                        }

                        break;
                    default:
                        AppLog.logInfo(LOG_TAG, device.getName() + ": onDataReceived: " + ByteStringDecoder.toLogString(data) + "(Unknown device type)");
                }
            } catch (Exception e) {
                AppLog.logError(LOG_TAG, device.getName() + ": onDataReceived: " + ByteStringDecoder.toLogString(data) + "(Error in parsing)", e);
            }
        }

        // The boolean becomes a Connect or Disconnected event, which is handed to the state
        // machine before connection listeners are told.
        @Override
        public void onDeviceStateChanged(ReaderDevice device, boolean deviceStateConnected) {
            if (deviceStateConnected) {
                AppLog.logInfo(LOG_TAG, device.getName() + ": Connection status changed, Connected");
                device.getStateHandler().handleEvent(BcuStateMachine.BcuEvent.Connect);
            } else {
                AppLog.logInfo(LOG_TAG, device.getName() + ": Connection status changed, Disconnected");
                device.getStateHandler().handleEvent(BcuStateMachine.BcuEvent.Disconnected);
            }
            synchronized (connectionListeners) {
                for (ReaderDeviceCallback listener : connectionListeners) {
                    listener.onDeviceConnectionChanged(device, deviceStateConnected);
                }
            }
        }

        // Only notifies listeners through onDeviceUpdated; the state handler is left alone.
        @Override
        public void onConnectionLost(ReaderDevice device) {
            AppLog.logInfo(LOG_TAG, device.getName() + ": Reconnect Sequence Started");
            synchronized (connectionListeners) {
                for (ReaderDeviceCallback listener : connectionListeners) {
                    listener.onDeviceUpdated(device);
                }
            }
        }

        // Tells every reader listener onReady when the service reports that all devices are gone.
        @Override
        public void onAllDisconnected() {
            synchronized (readerListeners) {
                for (ConnectionListener listener : readerListeners) {
                    listener.onReady();
                }
            }
        }
    };

    /**
     * Each listener list is guarded by locking on the list itself; every add, remove and walk in
     * this class does so.
     */
    private final List<ReaderDeviceCallback> connectionListeners = new ArrayList<ReaderDeviceCallback>();
    private final List<FrameListener> writeListeners = new ArrayList<FrameListener>();
    private final List<BcuDeviceCallbacks> bcuListeners = new ArrayList<BcuDeviceCallbacks>();
    private final List<ConnectionListener> readerListeners = new ArrayList<ConnectionListener>();
    private ReaderServiceController connection;
    private KeepAliveThread keepAliveThread;
    /**
     * Holds optical bytes between onDataReceived calls until a 0x0D or 0x06 closes a packet; only
     * touched from onDataReceived and writeToOptical, without a lock.
     */
    private ArrayList<Byte> rawBuffer = new ArrayList<Byte>();
    private Context context;

    /**
     * Set by FirmwareLoadTask on its background thread; null when the last load found no file.
     */
    public BcuFirmware firmware;
    public byte[] frameBuffer;
    /**
     * Keeps loadFirmware from starting a second task; cleared in onPostExecute.
     */
    public boolean firmwareLoading = false;
    /**
     * Static, so shared by all ReaderManager instances; holds the unit type of the last successful
     * load or null after a failed one, and onPostExecute chooses its event from it.
     */
    public static String loadedUnitType;

    public ReaderManager(Context context) {
        this.context = context;
    }

    /*******************************************
     *
     *
     * Methods for accessing devices and their states
     *
     *
     *******************************************/

    public List<ReaderDevice> getBcuDevices() {
        // Builds a fresh list on each call, so callers may change it; empty while the service is
        // not bound.
        final List<ReaderDevice> list = new ArrayList<ReaderDevice>();
        for (ReaderDevice device : getDevices()) {
            if (device.getDeviceType() == ConnectDeviceType.BCU) {
                list.add(device);
            }
        }
        return list;
    }

    /**
     * Returns the first BTO in the service's order, or null; any further optical device is
     * ignored.
     */
    public ReaderDevice getBtoDevice() {
        for (ReaderDevice device : getDevices()) {
            if (device.getDeviceType() == ConnectDeviceType.BTO) {
                return device;
            }
        }
        return null;
    }

    public List<ReaderDevice> getDevices() {
        // Returning an empty list before binding lets the keep-alive thread and the query methods
        // run without a null check.
        return connection != null ? connection.getConnectedDevices() : new ArrayList<ReaderDevice>();
    }

    public boolean isAnyDeviceConnected() {
        return connection != null && connection.isAnyDeviceConnected();
    }

    /**
     * Readiness comes from isTypeReady, which looks at the first BCU only, while the unit type
     * check accepts any BCU; a BCU whose unit type is still null never counts.
     */
    public boolean hasSupportedBcu() {
        if (connection == null || !isTypeReady(ConnectDeviceType.BCU)) return false;
        for (ReaderDevice device : getBcuDevices()) {
            if (device.bcuUnitType != null && AppConfig.SUPPORTED_BCU_TYPES.contains(device.bcuUnitType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike hasSupportedBcu this needs only a connected BCU, not a ready state, so it can be true
     * while the state machine is still setting up.
     */
    public boolean hasUpgradableBcu() {
        if (connection == null || !connection.hasConnectedDeviceOfType(ConnectDeviceType.BCU)) return false;
        for (ReaderDevice device : getBcuDevices()) {
            if (device.bcuUnitType != null && AppConfig.UPGRADABLE_BCU_TYPES.contains(device.bcuUnitType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when exactly one BCU is present, it is ready and of a supported type, and some BCU
     * has a type listed as awaiting upload. Example: two BCUs, one awaiting upload, give false
     * because hasSingleSupportedBcu fails.
     */
    public boolean hasBcuAwaitingUpload() {
        boolean supportedTypeFound = false;
        if (connection != null && isTypeReady(ConnectDeviceType.BCU)) {
            for (ReaderDevice device : getBcuDevices()) {
                if (device.bcuUnitType != null && AppConfig.AWAITING_UPLOAD_BCU_TYPES.contains(device.bcuUnitType)) {
                    supportedTypeFound = true;
                }
            }
        }
        return hasSingleSupportedBcu() && supportedTypeFound;
    }

    public boolean hasSingleSupportedBcu() {
        return hasSupportedBcu() && getBcuDevices().size() == 1;
    }

    /**
     * True if any BCU's state machine is in MBusDataActive; false when there are no BCUs.
     */
    public boolean isAnyMBusDataActive() {
        for (ReaderDevice device : getBcuDevices()) {
            if (device.getStateHandler().getCurrentState() == BcuStateMachine.BcuState.MBusDataActive) {
                return true;
            }
        }
        return false;
    }


    /*******************************************
     *
     *
     * Methods for listeners
     *
     *
     *******************************************/

    public void addConnectionListener(ReaderDeviceCallback callback) {
        // Duplicates are ignored, so registering the same callback twice still gives one call per
        // event.
        synchronized (connectionListeners) {
            if (!connectionListeners.contains(callback)) {
                AppLog.logWarn(LOG_TAG, "registerConnectionListener: " + callback.toString());
                connectionListeners.add(callback);
            }
        }
    }

    /**
     * Removing a callback that is not registered does nothing.
     */
    public void removeConnectionListener(ReaderDeviceCallback callback) {
        synchronized (connectionListeners) {
            if (connectionListeners.contains(callback)) {
                AppLog.logWarn(LOG_TAG, "unregisterConnectionListener: " + callback.toString());
                connectionListeners.remove(callback);
            }
        }
    }


    /*******************************************
     *
     *
     * Methods for service control
     *
     *
     *******************************************/
    public void stopService() {
        // No effect before the service is bound.
        if (connection != null) {
            connection.disconnectAll();
        }
    }

    /**
     * Needs a bound service, since connection is used without a check.
     */
    public void releaseService() {
        connection.enableReconnect();
    }

    /**
     * Reads the devices saved by onDeviceDisconnected, attaches a new state handler to each and
     * asks the service to connect them; onServiceBound calls it once connection is set.
     */
    public void registerDevices() {
        final List<ReaderDevice> devices = ConnectedDevicesStore.loadConnectedDevices(context);
        for (ReaderDevice device : devices) {
            setupDevice(device);
        }
    }

    /**
     * Does nothing before binding; the keep-alive thread is only told to stop and exits after
     * finishing its current pass and 100 ms sleep.
     */
    public void shutdown() {
        if (connection != null) {
            connection.stopForegroundNotification();
            connection.cancelAll();
            connection.removeListener(connectionCallback);
            if (keepAliveThread != null) {
                keepAliveThread.stopThread();
            }
        }
    }

    public void startMbusData() {
        for (ReaderDevice device : getBcuDevices()) {
            device.getStateHandler().handleEvent(BcuStateMachine.BcuEvent.StartMbusData);
        }
    }

    /**
     * Unit type 8606 gets the plain StartMbusData event; every other BCU gets the broadcast
     * variant.
     */
    public void startMbusDataWithBroadcast() {
        for (ReaderDevice device : getBcuDevices()) {
            if ("8606".equals(device.bcuUnitType)) {
                device.getStateHandler().handleEvent(BcuStateMachine.BcuEvent.StartMbusData);
            } else {
                device.getStateHandler().handleEvent(BcuStateMachine.BcuEvent.StartMbusDataWithBroadcast);
            }
        }
    }

    /**
     * Sends StopMBusData to every BCU whatever its current state.
     */
    public void stopMbusData() {
        for (ReaderDevice device : getBcuDevices()) {
            device.getStateHandler().handleEvent(BcuStateMachine.BcuEvent.StopMBusData);
        }
    }

    /**
     * Duplicates are ignored.
     */
    public void addReaderListener(ConnectionListener readerListener) {
        synchronized (readerListeners) {
            if (!readerListeners.contains(readerListener)) {
                readerListeners.add(readerListener);
            }
        }
    }

    /**
     * Takes this manager's lock and then the list lock, the same order the other synchronized
     * notify methods use.
     */
    public synchronized void notifyDeviceStateChanged(ReaderDevice device) {
        synchronized (bcuListeners) {
            for (BcuDeviceCallbacks callback : bcuListeners) {
                callback.resetDevice(device);
            }
        }
    }

    public void removeBcuListener(BcuDeviceCallbacks bcuListener) {
        synchronized (bcuListeners) {
            if (bcuListeners.contains(bcuListener)) {
                bcuListeners.remove(bcuListener);
            }
        }
    }

    /**
     * Only adds: the listener is registered unless it already is, and nothing is removed here.
     */
    public void removeBcuListenerOrAdd(BcuDeviceCallbacks bcuListener) {
        synchronized (bcuListeners) {
            if (!bcuListeners.contains(bcuListener)) {
                bcuListeners.add(bcuListener);
            }
        }
    }

    public void removeReaderListener(ConnectionListener readerListener) {
        synchronized (readerListeners) {
            if (readerListeners.contains(readerListener)) {
                readerListeners.remove(readerListener);
            }
        }
    }

    /**
     * True while the service reports a connection attempt in progress; false before binding.
     */
    public boolean isServiceBusy() {
        return connection != null && connection.isConnecting();
    }

    /**
     * Turns off the service's reconnect flag; needs a bound service.
     */
    public void stopScanning() {
        connection.setReconnectEnabled(false);
    }

    public void startScanning() {
        connection.setReconnectEnabled(true);
    }

    /**
     * Answers from the first device of the requested type only, in service order. A BCU counts as
     * ready in ConnectedAndReady, MBusDataActive or MBusDataNotActive; a BTO only in
     * ConnectedAndReady. Any other type, or no matching device, gives false.
     */
    public boolean isTypeReady(ConnectDeviceType type) {
        for (ReaderDevice device : getDevices()) {
            if (type == ConnectDeviceType.BCU && device.getDeviceType() == type) {
                return device.getStateHandler().getCurrentState() == BcuStateMachine.BcuState.ConnectedAndReady
                        || device.getStateHandler().getCurrentState() == BcuStateMachine.BcuState.MBusDataActive
                        || device.getStateHandler().getCurrentState() == BcuStateMachine.BcuState.MBusDataNotActive;
            } else if (type == ConnectDeviceType.BTO && device.getDeviceType() == type) {
                return device.getStateHandler().getCurrentState() == BcuStateMachine.BcuState.ConnectedAndReady;
            }
        }
        return false;
    }

    /**
     * The upload is started as a state machine event rather than by writing to the device
     * directly.
     */
    public void startFirmwareUpload(ReaderDevice device) {
        device.getStateHandler().handleEvent(BcuStateMachine.BcuEvent.StartFirmwareUpload);
    }

    /**
     * Asks the service to connect without replacing the state handler; the keep-alive thread uses
     * it to reconnect a device that stopped answering.
     */
    public void addDevice(ReaderDevice device) {
        connection.connect(device);
    }

    /**
     * Uses the service's forgetAndConnect rather than connect.
     */
    public void connectDevice(ReaderDevice device) {
        connection.forgetAndConnect(device);
    }

    public void disconnectDevice(ReaderDevice device) {
        connection.disconnect(device);
    }

    /*******************************************
     *
     *
     * Methods for firmware upload
     *
     *
     *******************************************/
    public synchronized void notifyDeviceReady(ReaderDevice device) {
        // Reports onDeviceRetrying to each connection listener.
        synchronized (connectionListeners) {
            for (ReaderDeviceCallback callback : connectionListeners) {
                callback.onDeviceRetrying(device);
            }
        }
    }

    /**
     * Forwarded to each BCU listener as rejectFirmware.
     */
    public synchronized void notifyAppUpdateNeeded(ReaderDevice device) {
        AppLog.logInfo(LOG_TAG, "Generate App update needed");
        synchronized (bcuListeners) {
            for (BcuDeviceCallbacks callback : bcuListeners) {
                callback.rejectFirmware(device);
            }
        }
    }

    /**
     * Forwarded to each BCU listener as prepareDevice.
     */
    public synchronized void notifyFirmwareUploadNeeded(ReaderDevice device) {
        AppLog.logInfo(LOG_TAG, "Generate Firmware upload needed");
        synchronized (bcuListeners) {
            for (BcuDeviceCallbacks callback : bcuListeners) {
                callback.prepareDevice(device);
            }
        }
    }

    /**
     * Forwarded to each BCU listener as startFirmwareUpload.
     */
    public synchronized void notifyDeviceUpdate(ReaderDevice device) {
        synchronized (bcuListeners) {
            for (BcuDeviceCallbacks callback : bcuListeners) {
                callback.startFirmwareUpload(device);
            }
        }
    }

    /**
     * Forwarded to each BCU listener as finishUpload.
     */
    public synchronized void notifyDeviceReset(ReaderDevice device) {
        synchronized (bcuListeners) {
            for (BcuDeviceCallbacks callback : bcuListeners) {
                callback.finishUpload(device);
            }
        }
    }

    /**
     * progress is passed on unchanged; its range is whatever the caller uses.
     */
    public synchronized void notifyDeviceProgress(ReaderDevice device, int progress) {
        synchronized (bcuListeners) {
            for (BcuDeviceCallbacks callback : bcuListeners) {
                callback.reportProgress(device, progress);
            }
        }
    }

    /**
     * A fresh BcuStateHandler bound to this manager is attached before connecting, so events
     * raised by the connect already reach it. Needs connection set.
     */
    public void setupDevice(ReaderDevice device) {
        device.setStateHandler(new BcuStateHandler(this, device));
        connection.connect(device);
    }

    /**
     * A call while a load is running is dropped: that device gets no firmware event, so the caller
     * must ask again later.
     */
    public void loadFirmware(ReaderDevice device) {
        if(!firmwareLoading) {
            firmwareLoading = true;
            new FirmwareLoadTask().execute(device);

        }
    }


    /**
     * Deserialises a BcuFirmware from an asset JSON file. Any IOException, from a missing file or
     * a failed read, is logged as not found and gives null; the reader is closed in finally even
     * when deserialisation throws.
     */
    public BcuFirmware readFirmwareFile(String filename) {
        try {
            AppLog.logInfo(LOG_TAG, "Start read firmware");
            AssetManager assets = context.getAssets();
            JsonDeserializer deserializer = new JsonDeserializer();
            InputStream inputStream = assets.open(filename);
            InputStreamReader reader = new InputStreamReader(inputStream);
            try {
                AppLog.logInfo(LOG_TAG, "Start deserialize firmware");
                BcuFirmware result = deserializer.deserialize(reader, BcuFirmware.class);
                AppLog.logInfo(LOG_TAG, "End read firmware");

                return result;
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            AppLog.logInfo(LOG_TAG, "Firmware file not found : " + filename);
            return null;
        }
    }

    /**
     * Runs readFirmwareFile off the main thread and reports the outcome to the device's state
     * machine in onPostExecute, which AsyncTask runs on the main thread.
     */
    public class FirmwareLoadTask extends AsyncTask<ReaderDevice, Void, ReaderDevice> {
        @Override
        protected ReaderDevice doInBackground(ReaderDevice... params) {
            // Only the first argument is used, and loadFirmware always passes exactly one;
            // bcuUnitType must be non-null since equals is called on it.
            ReaderDevice device = params[0];
            // alias for 8606
            if (device.bcuUnitType.equals("0686")) {
                device.bcuUnitType = "8606";
            }

            // Example: type 8606 loads BCU_Firmware_8606.json, or BCU_Firmware_8606_Test.json when
            // USE_TEST_FIRMWARE is set; with the alias above, 0686 devices load the same file.
            String filename = AppConfig.USE_TEST_FIRMWARE ? "BCU_Firmware_" + device.bcuUnitType + "_Test.json" : "BCU_Firmware_" + device.bcuUnitType + ".json";
            // Writes the shared firmware field from the background thread; the result also decides
            // the static loadedUnitType below.
            firmware = readFirmwareFile(filename);

            if (firmware == null) {
                loadedUnitType = null;
            } else {
                loadedUnitType = device.bcuUnitType;
                AppLog.logInfo(LOG_TAG, "Loaded firmware version : " + firmware.fwVersion + ", DeviceType: " + device.bcuUnitType + ", filename: " + filename);
            }
            return device;
        }

        @Override
        protected void onPostExecute(ReaderDevice result) {
            // The flag is cleared before the event is sent, so a handler reacting to it can call
            // loadFirmware again.
            firmwareLoading = false;
            if (loadedUnitType == null) {
                result.getStateHandler().handleEvent(BcuStateMachine.BcuEvent.FirmwareNotFound);
            } else {
                result.getStateHandler().handleEvent(BcuStateMachine.BcuEvent.FirmwareLoadedFromFile);
            }
        }
    }


    /*******************************************
     *
     *
     * Methods for reading and writing
     *
     *
     *******************************************/

    /**
     * Writes raw data to the optical (BTO) device, if one is connected
     *
     * @param msg Raw data to be sent
     */
    public void writeToOptical(byte[] msg) {
        // Drops any partial optical reply still buffered, so the next packet parsed belongs to the
        // answer to this write.
        rawBuffer.clear();
        ReaderDevice device = getBtoDevice();
        if (device != null) {
            writeBytes(device, msg, "Optical");
        }
    }


    /**
     * Sends the same bytes to every BCU; the optical device is not included.
     */
    public void writeToAll(byte[] msg, String src) {
        for (ReaderDevice device : getBcuDevices()) {
            writeBytes(device, msg, src);
        }
    }

    /**
     * Builds the frame with its CRC; a FrameException is logged and reported as false, with
     * nothing written.
     */
    public boolean sendCommand(ReaderDevice device, TelegramBuilder cmd) {
        try {
            writeBytes(device, cmd.toFrame().toBytesWithCrc(), cmd.getClass().getSimpleName());
            return true;
        } catch (FrameException e) {
            AppLog.logError(LOG_TAG, "Error sending command: " + cmd, e);
            return false;
        }
    }

    /**
     * Central write path: a null device is logged and skipped; otherwise the device's keep-alive
     * send timer is reset, the bytes go to the service and then each write listener gets them with
     * the src label. Needs a bound service.
     */
    public void writeBytes(ReaderDevice device, byte[] msg, String src) {
        if (device == null) {
            AppLog.logVerbose(LOG_TAG, "write: Device was null");
            return;
        }
        device.resetSendKeepAliveTimer();
        connection.sendFrame(device, msg);
        synchronized (writeListeners) {
            for (FrameListener listener : writeListeners) {
                listener.onFrameReceived(device, msg, src);
            }
        }
        if (AppLog.isEnabled()) {
            AppLog.logInfo(LOG_TAG, device.getName() + ": write: " + ByteStringDecoder.toLogString(msg) + " (" + src + ")");
        }
    }

    /**
     * Used for both decoded KMP packets and ACKs from the optical path.
     */
    private void notifyDataReceived(ReaderDevice device, byte[] data, KmpPacket packet) {
        synchronized (connectionListeners) {
            for (ReaderDeviceCallback listener : connectionListeners) {
                listener.onFrameReceived(device, data, packet);
            }
        }
    }


    /*******************************************
     *
     *
     * Methods for service connection
     *
     *
     *******************************************/
    public void close() {
        // Needs a bound service.
        connection.stopScanning();
    }

    /**
     * Logs which of three cases applies; only a connected device of the requested type returns
     * true.
     */
    public boolean isConnectedTo(ConnectDeviceType type) {
        if (connection != null && connection.hasConnectedDeviceOfType(type)) {
            AppLog.logInfo(LOG_TAG, "Connected");
            return true;
        } else if (connection != null && connection.isAnyDeviceConnected()) {
            AppLog.logInfo(LOG_TAG, "ReaderManager not connected to the right type");
        } else {
            AppLog.logInfo(LOG_TAG, "Not Connected");
        }
        return false;
    }

    /**
     * Linear search by address over the service's devices; null if none matches. Needs a bound
     * service.
     */
    public ReaderDevice getDeviceByAddress(String address) {
        for (ReaderDevice readerDevice : connection.getConnectedDevices()) {
            if (readerDevice.getAddress().equals(address))
                return readerDevice;
        }
        return null;
    }

    /**
     * With null, binds the service itself and starts the keep-alive thread at once; until binding
     * completes the thread finds no devices because getDevices returns an empty list. With a
     * controller given, it is used directly: no binding, no keep-alive thread and no
     * registerDevices.
     */
    public void setService(final ReaderServiceController service) {
        if (service == null) {
            ReaderServiceConnector connector = new ReaderServiceConnector() {
                @Override
                protected void onServiceBound() {
                    // connection must be set before registerDevices, because setupDevice calls
                    // connection.connect. The listener is added first so events raised during
                    // setup are received.
                    connection = getService();
                    connection.startForegroundNotification();
                    getService().addListener(connectionCallback);
                    registerDevices();
                }

                // connection keeps the old controller after unbinding.
                @Override
                protected void onServiceUnbound() {
                }
            };

            connector.bindService(context);
            keepAliveThread = new KeepAliveThread();
            keepAliveThread.start();
        } else {
            connection = service;
            connection.addListener(connectionCallback);
        }
    }

    /**
     * A null device is ignored.
     */
    public void cancelFirmwareUpload(ReaderDevice device) {
        if (device != null) {
            device.getStateHandler().handleEvent(BcuStateMachine.BcuEvent.CancelFirmwareUpload);
        }
    }

    /**
     * No effect before binding; an exception from the service is logged and swallowed.
     */
    public void setNotificationActivity(Class<? extends Activity> activityClass) {
        try {
            if (connection != null) {
                connection.setNotificationActivity(activityClass);
            }
        } catch (Exception e) {
            AppLog.logVerbose(LOG_TAG, "Could not set new notification for activity class: " + activityClass.getCanonicalName());
        }
    }

    /**
     * Polls every 100 ms. A BCU whose last send is older than its timeout gets a GetStatus frame
     * and one more retry counted; once retries reach KEEP_ALIVE_MAX_RETRIES, the next timeout
     * reconnects through addDevice. Example with a maximum of 3: three GetStatus frames go out on
     * three expiries and the fourth expiry reconnects.
     */
    private class KeepAliveThread extends Thread {
        /**
         * false means keep looping; stopThread sets it true and the do-while ends after the
         * current pass, which runs at least once.
         */
        private volatile boolean mRunning = false;
        private byte[] keepAliveFrame;

        KeepAliveThread() {
            try {
                // The GetStatus frame is built once and reused for every keep-alive write; if
                // building fails it stays null.
                keepAliveFrame = new GetStatusCommand().toFrame().toBytesWithCrc();
                mRunning = false;
            } catch (FrameException e) {
            }
        }

        @Override
        public void run() {
            AppLog.logInfo(LOG_TAG, "begin KeepAliveThread");
            long elapsed;
            setName("KeepAliveThread");
            do {
                if (AppConfig.KEEP_ALIVE_ENABLED) {
                    //Lets check each connected device and see if it is alive
                    for (ReaderDevice device : getBcuDevices()) {
                        if (device.mWaitingForFrameReceived) {
                            //We have a waiting connected device, lets wait a bit longer
                            device.mKeepAliveTimeOutInMilliSec = AppConfig.KEEP_ALIVE_WAIT_RESPONSE_TIMEOUT_MS;
                        } else {
                            device.mKeepAliveTimeOutInMilliSec = AppConfig.KEEP_ALIVE_TIMEOUT_MS;
                        }
                        // mFrameSendTimeStamp must come from the same elapsedRealtime clock for
                        // this difference to be meaningful.
                        elapsed = SystemClock.elapsedRealtime() - device.mFrameSendTimeStamp;
                        if (elapsed >= device.mKeepAliveTimeOutInMilliSec) {
                            if (device.mKeepAliveRetryCounter < AppConfig.KEEP_ALIVE_MAX_RETRIES) {
                                device.mKeepAliveRetryCounter++;
                                device.mWaitingForFrameReceived = true;
                                writeBytes(device, keepAliveFrame, "KeepAlive");
                            } else {
                                // Reached only after KEEP_ALIVE_MAX_RETRIES unanswered sends;
                                // addDevice then asks the service to connect the device again.
                                device.resetResponseTimeoutTimer();
                                AppLog.logInfo(LOG_TAG, device.getName() + ": Response timeout and no more retries, disconnect!");
                                addDevice(device);
                            }
                        }
                    }
                }
                try {
                    // The sleep sets how often timeouts are checked; an interrupt only cuts one
                    // sleep short and does not end the loop.
                    Thread.sleep(100);
                } catch (InterruptedException e) {

                }
            } while (!mRunning);
        }

        private void stopThread() {
            mRunning = true;
        }
    }
}
