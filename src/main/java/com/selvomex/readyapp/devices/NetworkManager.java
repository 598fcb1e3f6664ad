/*
 * Tracks wireless M-Bus devices heard through a connected reader while a listening session (snoos)
 * runs. Each decoded telegram goes into one of four maps, for meters, repeaters, bridges and radio
 * converters, keyed by label, and every registered DeviceListener is told about each found or
 * updated device. Incoming snapshots reach readerListener.onFrameSent, which does one of three
 * things: it resumes M-Bus data after an ErrorResponse during a transparent command, sends the
 * next queued repeater command once 20 seconds have passed, or passes the frame to
 * onPacketReceived for assembly and decoding. The state field drives this routing, and
 * pendingCommands holds repeater commands already framed with CRC. Timers run on a main-looper
 * Handler created only in startUpdateTask: one ages out signal values every 60 seconds, and
 * another ends the session after 5 minutes.
 */
package com.selvomex.readyapp.devices;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.ImageView;

import com.selvomex.androidutils.reader.ConnectDeviceType;
import com.selvomex.androidutils.reader.ReaderDevice;
import com.selvomex.androidutils.reader.ReaderDeviceCallback;
import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.meterdriver.kmp.commands.gcdcommands.WMBusExtendedIdentity;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.AppConfig;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.error.AppException;
import com.selvomex.readyapp.infrastructure.InfrastructureUpdater;
import com.selvomex.readyapp.util.AndroidUtils;
import com.selvomex.readyapp.util.ResourceStrings;
import com.selvomex.readyapp.util.TextUtils2;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.cache.GcdCommandWrapper;
import com.selvomex.readyapp.cache.InfrastructureDraft;
import com.selvomex.readyapp.cache.InfrastructureProvider;
import com.selvomex.readyapp.cache.MeterRepository;

import app.location.LocationService;
import app.util.AppLog;
import mbus.usb.PacketAssembler;
import app.meter.reader.model.DeviceAddress;
import app.meter.reader.model.ExtendedRecord;
import app.meter.reader.model.MeterReading;
import app.meter.reader.model.NamedReading;
import app.meter.reader.model.RecordEntry;
import app.meter.reader.model.RecordSlots;
import app.errors.DataException;
import app.errors.DeviceException;
import app.errors.DeviceTimeoutException;
import app.errors.FrameException;
import app.telegram.model.KmpPacket;
import telegram.TelegramSnapshot;
import reader.protocol.command.AckResponse;
import reader.protocol.command.ConfigResponse;
import reader.protocol.command.ErrorResponse;
import reader.protocol.command.FrameInfoResponse;
import reader.protocol.command.TransparentCommand;
import meter.base.ByteStringDecoder;
import app.telegram.decode.DeviceResponseDecoder;
import app.telegram.decode.TypeATelegram;
import app.telegram.decode.WMBusFrame;
import app.link.command.AddMetersCommand;
import app.link.command.InstallationCommand;
import app.link.command.RemoveMetersCommand;
import app.link.command.ResetCommand;
import app.link.command.ShortParameterCommand;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;

public class NetworkManager {

    private static final String TAG = "NetworkManager";
    /**
     * Sort mode values, also persisted under KEY_NETWORK_LIST_SORTING_MODE; only
     * MSG_SORT_BY_LINK_QUALITY makes sortDevices reorder anything, so any other stored value
     * leaves lists in map key order.
     */
    private static final String MSG_SORT_BY_DEVICE_ID = "sortByDeviceId";
    private static final String MSG_SORT_BY_LINK_QUALITY = "sortByLinkQuality";
    private static final String KEY_NETWORK_LIST_SORTING_MODE = "network_list_sorting_mode";

    /**
     * Guarded by synchronizing on the list itself in addListener, removeListener and every notify
     * method, so registration and notification never interleave.
     */
    final List<DeviceListener> listeners = new ArrayList<>();

    /**
     * Telegram fragments waiting to be joined by PacketAssembler.parsePacket; onPacketReceived
     * peeks at its head for the checksum before parsing, and shutDown empties it.
     */
    final Queue<FrameInfoResponse> packetParts = new LinkedList<>();

    final Context context;
    ReaderManager deviceReader;
    LocationService locationService;
    MeterRepository meterStore;
    InfrastructureProvider infrastructureProvider;
    PersistenceManager settings;
    InfrastructureUpdater infrastructureUpdater;
    /**
     * TreeMaps keyed by record label, so values() comes out in label order whenever sortDevices
     * leaves a list unsorted.
     */
    final TreeMap<String, DiscoveredDevice> meters = new TreeMap<>();
    final TreeMap<String, DiscoveredDevice> repeaters = new TreeMap<>();
    final TreeMap<String, DiscoveredDevice> bridges = new TreeMap<>();
    final TreeMap<String, DiscoveredDevice> radioConverters = new TreeMap<>();
    /**
     * Repeater label to meter labels, rebuilt from the slot list of each kind-10 repeater telegram
     * in decodeDevice and dropped when that repeater reports disabled.
     */
    final HashMap<String, List<String>> repeaterMeters = new HashMap<>();
    /**
     * Bridge label to meter identity numbers, rewritten by createBridge from infrastructureUpdater
     * each time a bridge is created or rebuilt.
     */
    final HashMap<String, List<String>> bridgeMeters = new HashMap<>();
    /**
     * Drives readerListener.onFrameSent: STOPPED makes onPacketReceived drop everything, and the
     * two transparent-command states decide whether a frame sends, resumes or is decoded.
     */
    SnoosState state = SnoosState.STOPPED;
    /**
     * Created only in startUpdateTask; stopSnoos treats null as already stopped, while the other
     * methods that post or remove callbacks expect it to exist.
     */
    Handler handler;
    String sortMode = MSG_SORT_BY_DEVICE_ID;
    final String inactiveText;
    /**
     * When true, onPacketReceived keeps only TypeATelegram frames that report isNoReplyFrame;
     * beginSnoos sets it, and stopSnoos and shutDown clear it.
     */
    boolean filterEnabled;
    PowerManager powerManager;

    /**
     * Repeater commands already wrapped as CRC-framed transparent commands, sent one at a time
     * from the head by sendPendingCommand.
     */
    Queue<PendingCommand> pendingCommands = new LinkedList<>();

    /**
     * Time of the last transparent command write; resetting it to 0 makes the 20-second gap check
     * in onFrameSent pass on the very next frame, because now minus 0 is far above 20000.
     */
    long lastCommandTime = 0;

    public NetworkManager(Context ctx) {
        App app = (App) ctx;
        app.getAppDatabase().inject(this);

        this.context = ctx;

        inactiveText = ctx.getString(R.string.repeater_inactive);
        ctx.getString(R.string.address_not_found);

        // Restores the last sort mode chosen through setSortMode, falling back to device-id order.
        sortMode = settings.getStringOrDefault(KEY_NETWORK_LIST_SORTING_MODE, MSG_SORT_BY_DEVICE_ID);
    }

    /**
     * In a stopped session this starts a full one; otherwise it only re-arms the stop timer, so a
     * command issued 4 minutes into a session keeps it alive for another 300000 ms from now.
     */
    private void startSnoosInternal() throws AppException {
        if (state == SnoosState.STOPPED)
        {
            AppLog.logDebug(TAG, "startSnoosInternal.");
            startSnoos();
        }
        else
        {
            AppLog.logDebug(TAG, "startSnoosInternal. remove callbacks" );
            handler.removeCallbacks(stopSnoosTask);
            handler.postDelayed(stopSnoosTask, 300000); // 5 minutes
        }
    }

    /**
     * Ends the session the same way stopSnoos does, but leaves filterEnabled as it was; used by
     * the 5-minute timer and by connection loss.
     */
    private void stopSnoosInternal() {
        AppLog.logDebug(TAG, "stopSnoosInternal. remove callbacks" );
        handler.removeCallbacks(stopSnoosTask);
        state = SnoosState.STOPPED;
        deviceReader.removeConnectionListener(readerListener);
        deviceReader.stopMbusData();
        notifyListenersShutdown();
    }

    /**
     * Rebuilds every known bridge from its current infrastructure draft, which also refreshes
     * bridgeMeters.
     */
    private void updateBridges() {
        for (DiscoveredDevice bridge : bridges.values()) {
            refreshBridge(bridge);
        }
    }

    /**
     * Discards any queued commands and queues a single reset transparent command addressed with
     * the repeater's packCodeFirst bytes.
     */
    public void uninstallRepeater(ExtendedRecord repeater) throws AppException, FrameException {
        AppLog.logDebug(TAG, "Uninstall repeater: " + repeater.label);
        startSnoosInternal();

        lastCommandTime = 0;
        this.pendingCommands.clear();
        this.pendingCommands.add(new PendingCommand(repeater.label,
                new TransparentCommand(repeater.packCodeFirst(),
                        new ResetCommand().toBytes(), (byte) 0).toFrame().toBytesWithCrc()));
        // Set after queuing, so it overrides whatever state beginSnoos chose when
        // startSnoosInternal had to start the session; the reset goes out on the next frame
        // onFrameSent sees.
        this.state = SnoosState.PENDING_TRANSPARENT_COMMAND;
    }

    public DiscoveredDevice getRepeater(String repeaterId) {
        return repeaters.get(repeaterId);
    }

    public List<DiscoveredDevice> getRadioConverters() {
        // A copy of the map values, so sorting or changing the returned list leaves
        // radioConverters untouched.
        List<DiscoveredDevice> results = new ArrayList<>(radioConverters.values());
        sortDevices(results);
        return results;
    }

    public List<DiscoveredDevice> getRepeaters() {
        List<DiscoveredDevice> results = new ArrayList<>(repeaters.values());
        sortDevices(results);
        return results;
    }

    /**
     * Device-id mode orders by serialNumber ascending; otherwise by rssi descending: with d1 at
     * -60 and d2 at -80, d2.rssi - d1.rssi is -20, so -60 sorts first. sortDevices uses it only in
     * link-quality mode, so the serial branch serves outside callers.
     */
    public Comparator<DiscoveredDevice> getSortComparator() {
        return new Comparator<DiscoveredDevice>() {
            @Override
            public int compare(DiscoveredDevice d1, DiscoveredDevice d2) {
                if (sortMode.equals(MSG_SORT_BY_DEVICE_ID))
                    return d1.serialNumber.compareTo(d2.serialNumber);
                return d2.rssi - d1.rssi;
            }
        };
    }

    public SnoosState getState() {
        return state;
    }

    /**
     * Persists the value as given; getSortComparator and sortDevices compare it by equals, so an
     * unknown string sorts by rssi in the comparator but is left unsorted by sortDevices.
     */
    public void setSortMode(String sortMode) {
        this.sortMode = sortMode;
        settings.setString(KEY_NETWORK_LIST_SORTING_MODE, sortMode);
    }

    /**
     * The first list update runs 60 seconds after this call, and networkUpdateTask re-posts itself
     * after each run.
     */
    public void startUpdateTask() {
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(networkUpdateTask, 60000); // Update every 60 seconds
    }

    /**
     * Low-power mode counts as ready without a BCU connection, so beginSnoos does not throw there.
     */
    public boolean isReaderReady() {
        return deviceReader.isConnectedTo(ConnectDeviceType.BCU) || AppConfig.isLowPowerMode;
    }

    /**
     * Needs both normal power mode and exactly what hasSingleSupportedBcu reports about the
     * connected BCUs.
     */
    public boolean isSnoosAvailable() {
        return !AppConfig.isLowPowerMode && deviceReader.hasSingleSupportedBcu();
    }

    public boolean isSnoosActive() {
        return deviceReader.isAnyMBusDataActive();
    }

    protected void notifyListenersReady() {
        synchronized (listeners) {
            for (final DeviceListener listener : listeners) {
                listener.onReaderReady();
            }
        }
    }

    /**
     * stopSnoosInternal already sends onSnoosStopped to every listener, so listeners receive
     * onSnoosStopped first and then onConnectionLost.
     */
    protected void notifyConnectionLost() {
        stopSnoosInternal();
        synchronized (listeners) {
            for (final DeviceListener listener : listeners) {
                listener.onConnectionLost();
            }
        }
    }

    protected void notifyListenersStarted() {
        // Acquired here and released in notifyListenersShutdown, so every start must be matched by
        // a shutdown notification to drop the wake lock.
        AndroidUtils.acquireWakeLock(powerManager);

        synchronized (listeners) {
            for (final DeviceListener listener : listeners) {
                listener.onSnoosStarted();
            }
        }
    }

    protected void notifyListenersShutdown() {
        AndroidUtils.releaseWakeLock();

        synchronized (listeners) {
            for (final DeviceListener listener : listeners) {
                listener.onSnoosStopped();
            }
        }
    }

    /**
     * Takes the head of the queue, records the send time for the 20-second gap and switches to
     * TRANSPARENT_COMMAND until onFrameSent sees an ErrorResponse; an empty queue only logs and
     * leaves the state as it was.
     */
    protected void sendPendingCommand() {

        PendingCommand packet = pendingCommands.poll();
        if (packet != null) {
            AppLog.logInfo(TAG, "Sending pending command to: " + packet.repeaterId);
            lastCommandTime = System.currentTimeMillis();
            state = SnoosState.TRANSPARENT_COMMAND;
            deviceReader.writeToAll(packet.payload, "TransparentCmd");
        } else {
            AppLog.logVerbose(TAG, "No pending command to send!");
        }
    }

    /**
     * One queued repeater command: the repeater label, used for logging, and the finished frame
     * bytes handed to deviceReader.writeToAll.
     */
    private class PendingCommand {
        public final String repeaterId;
        public final byte[] payload;

        public PendingCommand(String id, byte[] toBytes) {
            repeaterId = id;
            payload = toBytes;
        }

        /**
         * Equality needs the same enclosing NetworkManager, repeater id and byte-for-byte payload
         * through Arrays.equals, so changeTransmissionMode's contains check finds a queued command
         * with identical bytes.
         */
        @Override public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            PendingCommand other = (PendingCommand) obj;
            if (!getNetworkManager().equals(other.getNetworkManager())) {
                return false;
            }
            if (repeaterId == null) {
                if (other.repeaterId != null) {
                    return false;
                }
            } else if (!repeaterId.equals(other.repeaterId)) {
                return false;
            }
            if (!Arrays.equals(payload, other.payload)) {
                return false;
            }
            return true;
        }

        /**
         * Built from the same three parts as equals, so equal commands hash equally.
         */
        @Override public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + getNetworkManager().hashCode();
            result = prime * result + (repeaterId == null ? 0 : repeaterId.hashCode());
            result = prime * result + Arrays.hashCode(payload);
            return result;
        }

        private NetworkManager getNetworkManager() {
            return NetworkManager.this;
        }
    }

    /**
     * Cancels both timers, empties the four device maps and the fragment queue, and sets STOPPED;
     * unlike stopSnoos it neither calls stopMbusData nor notifies listeners.
     */
    public void shutDown() {
        AppLog.logDebug(TAG, "shutDown. Remove callbacks" );
        handler.removeCallbacks(networkUpdateTask);
        deviceReader.removeConnectionListener(readerListener);
        clearDevices();
        filterEnabled = false;
        handler.removeCallbacks(stopSnoosTask);
        state = SnoosState.STOPPED;
        packetParts.clear();
    }

    public void startSnoos() throws AppException {
        beginSnoos(false);
    }

    /**
     * A null handler means startUpdateTask never ran; otherwise it cancels the stop timer,
     * detaches readerListener, stops M-Bus data, clears the filter and tells listeners.
     */
    public void stopSnoos() {
        if (handler == null) {
            AppLog.logInfo(TAG, "stopSnoos. Already stopped");
            return;
        }
        AppLog.logDebug(TAG, "Stopping snooze");
        handler.removeCallbacks(stopSnoosTask);
        state = SnoosState.STOPPED;
        deviceReader.removeConnectionListener(readerListener);
        deviceReader.stopMbusData();
        filterEnabled = false;
        notifyListenersShutdown();
    }

    /**
     * Throws AppException before touching the timer or the reader if isReaderReady is false;
     * filterEnabled is already set by then.
     */
    public void beginSnoos(boolean enableFilter) throws AppException {
        filterEnabled = enableFilter;
        if (!isReaderReady()) {
            AppLog.logInfo(TAG, "Cannot start snoos. Not connected to BCU.");
            throw new AppException();
        }

        // Remove the task and add it again to reset time
        handler.removeCallbacks(stopSnoosTask);
        // Removing before posting keeps exactly one pending stop task, now 300000 ms away.
        handler.postDelayed(stopSnoosTask, 300000); // 5 minutes
        AppLog.logInfo(TAG, "shutdownSnoos callback added and removed again");

        deviceReader.addConnectionListener(readerListener);
        // The same auto-connect choice between the broadcast and plain start is made again when
        // onFrameSent resumes data after an ErrorResponse.
        if (AppConfig.isAutoConnect) {
            deviceReader.startMbusDataWithBroadcast();
        } else {
            deviceReader.startMbusData();
        }
        // Commands queued while stopped are kept, so the session starts in
        // PENDING_TRANSPARENT_COMMAND and sends them on the first frame.
        if (pendingCommands.isEmpty()) {
            state = SnoosState.SNOOS_IN_PROGRESS;
        } else {
            state = SnoosState.PENDING_TRANSPARENT_COMMAND;
        }

        notifyListenersStarted();
    }

    public List<DiscoveredDevice> getBridges() {
        List<DiscoveredDevice> results = new ArrayList<>(bridges.values());
        sortDevices(results);
        return results;
    }

    /**
     * Calls updateBridges first so bridgeMeters reflects current drafts; re-putting an existing
     * key in bridges is not a structural change, so that loop does not upset iteration.
     */
    public List<DiscoveredDevice> getBridgesContaining(String meterId) {
        List<DiscoveredDevice> results = new ArrayList<>();
        updateBridges();

        for (Map.Entry<String, List<String>> entry : bridgeMeters.entrySet()) {
            if (entry.getValue().contains(meterId)) {
                DiscoveredDevice bridge = getBridge(entry.getKey());
                results.add(bridge);
            }
        }
        return results;
    }

    /**
     * Relies on repeaterMeters, which only kind-10 repeater telegrams fill, so repeaters of other
     * kinds never match.
     */
    public List<DiscoveredDevice> getRepeatersContaining(String meterId) {
        List<DiscoveredDevice> results = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : repeaterMeters.entrySet()) {
            if (entry.getValue().contains(meterId)) {
                DiscoveredDevice repeater = getRepeater(entry.getKey());
                results.add(repeater);
            }
        }
        return results;
    }

    public boolean hasInfrastructure(String bridgeId) {
        return infrastructureProvider.findInfrastructure(bridgeId) != null;
    }

    /**
     * Scans the infrastructure list by identity number first; only when none match and the updater
     * is two-channel does it ask hasMeter.
     */
    public boolean hasMeterOnBridge(String meterId) {
        List<GcdCommandWrapper> meters = infrastructureUpdater.getInfrastructures();
        if (meters != null) {
            for (GcdCommandWrapper meter : meters) {
                if (meter.command.getIdentityNumber().equals(meterId)) {
                    return true;
                }
            }
        }
        if (infrastructureUpdater.isTwoChannel()) {
            return infrastructureUpdater.hasMeter(meterId);
        }
        return false;
    }

    public String getSortMode() {
        return sortMode;
    }

    public List<DiscoveredDevice> getMeters() {
        List<DiscoveredDevice> results = new ArrayList<>(meters.values());
        sortDevices(results);
        return results;
    }

    public DiscoveredDevice getBridge(String bridgeId) {
        return bridges.get(bridgeId);
    }

    /**
     * No draft for the bridge's serialNumber, or a null device, leaves it unchanged through
     * rebuildBridge.
     */
    public void refreshBridge(DiscoveredDevice device) {
        InfrastructureDraft draft = infrastructureProvider.findInfrastructure(device.serialNumber);
        rebuildBridge(device, draft);
    }

    public void removeListener(DeviceListener listener) {
        synchronized (listeners) {
            if (listeners.contains(listener)) {
                AppLog.logInfo(TAG, "Listener unregistered: " + listener.toString());
                listeners.remove(listener);
            }
        }
    }

    public void clearDevices() {
        meters.clear();
        repeaters.clear();
        bridges.clear();
        radioConverters.clear();
    }

    /**
     * Same pattern as uninstallRepeater: clears the queue, resets the gap timer and queues one
     * installation command built from the hours value and comment.
     */
    public void installRepeater(ExtendedRecord repeater, int installesAtHours,
            String comment) throws AppException, FrameException {

        AppLog.logDebug(TAG, "Install repeater: " + repeater.label);
        startSnoosInternal();

        lastCommandTime = 0;
        this.pendingCommands.clear();
        this.pendingCommands.add(new PendingCommand(repeater.label,
                new TransparentCommand(repeater.packCodeFirst(),
                        new InstallationCommand(installesAtHours,
                                comment).toBytes(), (byte) 0).toFrame().toBytesWithCrc()));
        this.state = SnoosState.PENDING_TRANSPARENT_COMMAND;
    }

    /**
     * All meters go into a single AddMetersCommand, so one transparent frame carries the whole
     * list.
     */
    public void addMetersToRepeater(ExtendedRecord repeater, List<MeterReading> meters)
            throws AppException, FrameException {

        for (MeterReading meter : meters) {
            AppLog.logDebug(TAG, String.format(Locale.getDefault(),
                    "Adding meter %s to repeater: %s", meter.label, repeater.label));
        }

        startSnoosInternal();

        lastCommandTime = 0;

        this.pendingCommands.clear();
        this.pendingCommands.add(new PendingCommand(repeater.label,
                new TransparentCommand(repeater.packCodeFirst(),
                        new AddMetersCommand(meters).toBytes(), (byte) 0).toFrame().toBytesWithCrc()));
        this.state = SnoosState.PENDING_TRANSPARENT_COMMAND;
    }

    /**
     * Wraps the single meter in a list, because RemoveMetersCommand takes a list.
     */
    public void removeMeterFromRepeater(ExtendedRecord repeater, MeterReading meter)
            throws AppException, FrameException {

        AppLog.logDebug(TAG, String.format(Locale.getDefault(),
                "Removing meter %s from %s repeater", meter.label, repeater.label));

        startSnoosInternal();

        List<MeterReading> meters = Collections.singletonList(meter);

        lastCommandTime = 0;
        this.pendingCommands.clear();
        this.pendingCommands.add(new PendingCommand(repeater.label,
                new TransparentCommand(repeater.packCodeFirst(),
                        new RemoveMetersCommand(meters).toBytes(), (byte) 0).toFrame().toBytesWithCrc()));
        this.state = SnoosState.PENDING_TRANSPARENT_COMMAND;
    }

    /**
     * Unlike the other repeater commands, this keeps the queue and lastCommandTime, appending only
     * when no identical command is already waiting.
     */
    public void changeTransmissionMode(ExtendedRecord repeater)
            throws AppException, FrameException {

        AppLog.logDebug(TAG, "Change transmission mode for repeater: " + repeater.label);

        startSnoosInternal();

        PendingCommand command = new PendingCommand(repeater.label,
                new TransparentCommand(repeater.packCodeFirst(),
                        (new ShortParameterCommand((short) 300))
                                .toBytes(), (byte) 0).toFrame().toBytesWithCrc());
        if (pendingCommands.contains(command)) {
            // Already waiting to change transmission mode, ignore
        } else {
            this.pendingCommands.add(command);
            // A command in flight keeps its state, so its ErrorResponse still resumes M-Bus data;
            // this one goes out after it.
            if (state != SnoosState.TRANSPARENT_COMMAND) {
                this.state = SnoosState.PENDING_TRANSPARENT_COMMAND;
            }
        }
    }

    public DiscoveredDevice getMeter(String meterId) {
        return meters.get(meterId);
    }

    /**
     * Sorts the given list in place and returns that same list; device-id mode leaves the
     * TreeMap's label order as it is.
     */
    private List<DiscoveredDevice> sortDevices(List<DiscoveredDevice> discoveredDevices) {
        if (sortMode.equals(MSG_SORT_BY_LINK_QUALITY)) {
            Collections.sort(discoveredDevices, getSortComparator());
        }
        return discoveredDevices;
    }

    /**
     * Rebuilds from the stored record, so the bridge is replaced by a new DiscoveredDevice under
     * the same label key.
     */
    private void rebuildBridge(DiscoveredDevice bridge, InfrastructureDraft draft) {
        if (bridge == null || draft == null) {
            return;
        }
        createBridge(bridge.meterType, draft);
    }

    /**
     * Drops everything while STOPPED; otherwise it skips config and ack replies, assembles
     * fragments into a frame, applies the firmware lock and filter, decodes a device and notifies
     * listeners.
     */
    public void onPacketReceived(ReaderDevice device, byte[] packet, TelegramSnapshot telegramSnapshot) {
        if (state == SnoosState.STOPPED) {
            //ignore all messages
            return;
        }

        try {
            if (telegramSnapshot instanceof ConfigResponse
                    || telegramSnapshot instanceof AckResponse) {

                // Configuration and acknowledge responses are ignored
                return;
            }

            // Taken before parsePacket, which is given the queue, so the checksum used for this
            // frame comes from the first fragment; decodeDevice stores it as the record's sequence
            // and from there as rssi.
            FrameInfoResponse partialPacket = packetParts.peek();
            if (partialPacket == null && telegramSnapshot instanceof FrameInfoResponse)
                partialPacket = (FrameInfoResponse) telegramSnapshot;

            WMBusFrame mbusFrame = PacketAssembler.parsePacket(telegramSnapshot, packetParts);

            // No complete frame yet; when the fragment marks the last part anyway, the queued
            // fragments are logged in hex.
            if (mbusFrame == null) {
                // Is CTRL.lastPart set?
                if (telegramSnapshot instanceof FrameInfoResponse) {
                    FrameInfoResponse firp = (FrameInfoResponse) telegramSnapshot;
                    if (firp.header.lastPart) {
                        AppLog.logInfo(TAG, "CTRL.lastPart was set but no packet could be parsed.");
                        AppLog.logInfo(TAG, "packetParts.size: " + packetParts.size());
                        for (FrameInfoResponse fp : packetParts) {
                            if (fp.frame != null) {
                                AppLog.logInfo(TAG, "Telegram: " + ByteStringDecoder.toHex(fp.frame.toBytes()));
                            }
                        }
                    }
                }

                return;
            }

            // In firmware-locked builds secured frames are dropped before decoding.
            if (AppConfig.isFirmwareLocked && mbusFrame.isSecured()) {
                AppLog.logInfo(TAG, "Ignored compact packet");
                return;
            }

            DiscoveredDevice discoveredDevice;

            if (filterEnabled) {
                if (!(mbusFrame instanceof TypeATelegram)
                        || !((TypeATelegram) mbusFrame).isNoReplyFrame()) {
                    return;
                }

                discoveredDevice = decodeDevice(mbusFrame, partialPacket.checksum);
            } else {
                discoveredDevice = decodeDevice(mbusFrame, partialPacket.checksum);
            }

            if (discoveredDevice == null) {
                AppLog.logInfo(TAG, "Unable to decodeMbusFrame for packet." + mbusFrame.toString());
                return;
            }

            // Writes one semicolon-separated line of reader name, location description, rssi and
            // raw packet hex.
            if (AppConfig.enableDiagnostics && locationService != null && device != null) {
                String diagLine = device.getName() + ";" + locationService.describe()
                        + ";" + discoveredDevice.rssi + ";" + ByteStringDecoder.toHex(packet);
                AppLog.logDebug("PACKET", diagLine);
            }

            notifyListenersUpdated(discoveredDevice);

        } catch (DeviceTimeoutException e) {
            String hex = new BigInteger(1, packet).toString(16);
            AppLog.logWarn(TAG, "Invalid MBus CRC: " + hex);

        } catch (FrameException e) {
            String hex = new BigInteger(1, packet).toString(16);
            AppLog.logErrorWithThrowable(TAG, "Invalid telegram: " + hex, e);
        } catch (Exception e) {
            AppLog.logError(TAG, "Error parsing telegram: " + new BigInteger(1, packet).toString(16), e);
        }
    }

    /**
     * Maps the value through getSignalIconRes and sets that drawable on the view.
     */
    public static void setSignalIcon(int signal, ImageView ivSignalStrength) {
        final int iconId = getSignalIconRes(signal);
        ivSignalStrength.setImageResource(iconId);
    }

    /**
     * Matches on slot owner labels; a null slot list means no meters, so the result is false.
     */
    public static boolean hasMeterInRepeater(ExtendedRecord repeaterRecord, String meterId) {
        List<RecordEntry> slotList = repeaterRecord.slotList;
        if (slotList != null) {
            for (RecordEntry slot : slotList) {
                if (slot.owner.label.equals(meterId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Decodes the frame and sorts it by record type into one of the four maps, creating or
     * refreshing the entry; returns null for undecodable frames, inactive repeaters, bridges
     * without a draft and unknown record types.
     */
    protected DiscoveredDevice decodeDevice(WMBusFrame frame, byte packetCounter)
            throws FrameException, DeviceException, DataException, IllegalAccessException,
            InstantiationException {

        DeviceAddress record = DeviceResponseDecoder.decodeFrame(frame);
        if (record == null) {
            return null;
        }

        // The packet counter replaces whatever sequence the decoder set, and every branch below
        // copies it into rssi.
        record.sequence = packetCounter;

        DiscoveredDevice device;
        if (record instanceof ExtendedRecord) {
            ExtendedRecord repeaterRecord = (ExtendedRecord) record;
            // When auto-connect is off, an inactive repeater gets a transmission-mode change
            // queued; an AppException from a not-ready reader is swallowed, and the packet is
            // still dropped.
            if (!repeaterRecord.active) {
                if (!AppConfig.isAutoConnect) {
                    try {
                        changeTransmissionMode(repeaterRecord);
                    } catch (AppException e) {
                        // ignored
                    }
                }
                AppLog.logInfo(TAG, "Repeater did not sent full transmission, ignoring packet.");
                return null;
            }
            // Enabled repeaters show their kind as text, and disabled ones show the inactive
            // string from resources.
            String info = repeaterRecord.isEnabled() ? "" + repeaterRecord.kind : inactiveText;
            if (repeaterRecord.kind == 10) {

                // For kind 10 the status shows used slots out of 5: three slot entries give "3/5".
                info = repeaterRecord.slotList.size() + "/5";

                List<String> meterIds = new ArrayList<>();
                for (RecordEntry slot : repeaterRecord.slotList) {
                    meterIds.add(slot.owner.label);
                }

                repeaterMeters.put(repeaterRecord.label, meterIds);

            } else if (!repeaterRecord.isEnabled()) {
                repeaterMeters.remove(repeaterRecord.label);
            }

            device = repeaters.get(record.label);
            if (device == null) {
                device = new DiscoveredDevice(repeaterRecord, DeviceType.Repeater, null, record.label, repeaterRecord.label2, "", "", info, record.sequence, false);
                repeaters.put(record.label, device);
            } else {
                // Inactive records returned above, so active is true here and the stored record,
                // info and status are always replaced.
                if (repeaterRecord.active || ((ExtendedRecord) device.meterType).isEnabled() != repeaterRecord.isEnabled()) {
                    device.meterType = repeaterRecord;
                    device.deviceInfo = repeaterRecord.label2;
                    device.status = info;
                }
                device.rssi = repeaterRecord.sequence;
                device.lastSeenMillis = System.currentTimeMillis();

            }
        } else if (record instanceof MeterReading) {

            // New meters take address and type name from the cached meter with the same serial
            // number when one exists, and hasNickname records that it was found; known meters only
            // refresh connectable, rssi and last-seen time.
            device = meters.get(record.label);
            if (device == null) {
                MeterReading reading = (MeterReading) record;
                String info = ResourceStrings.getDeviceTypeName(context, reading.value);

                String zip = "";
                String location = "";
                final CachedMeter cm = meterStore.getMeterBySerialNumber(record.label);
                if (cm != null) {
                    zip = cm.address;
                    location = cm.address2;
                    info = ResourceStrings.getDeviceTypeName(context, cm.internalMeterType);
                }
                final boolean hasNickname = cm != null;

                device = new DiscoveredDevice(reading, DeviceType.Meter, null, record.label, info, zip, location, "", record.sequence, hasNickname);
                device.connectable = reading.valid;
                meters.put(record.label, device);
            } else {
                device.connectable = ((MeterReading) record).valid;
                device.rssi = record.sequence;
                device.lastSeenMillis = System.currentTimeMillis();
            }
        } else if (record instanceof RecordSlots) {
            // A bridge enters the map only through createBridge, which needs an infrastructure
            // draft for its label.
            device = bridges.get(record.label);
            InfrastructureDraft draft = infrastructureProvider.findInfrastructure(record.label);
            if (device == null) {
                if (draft != null) {
                    device = createBridge(record, draft);
                }
            } else {
                device.rssi = record.sequence;
                device.lastSeenMillis = System.currentTimeMillis();
            }

            // A bridge is listed only when infrastructureProvider holds a draft for it. Whenever draft is
            // non-null, device is non-null here.
            if (draft != null) {
                // Passes the bridge's current rssi, which is the packet counter set above, to the
                // draft.
                draft.setFlags(device.rssi);
            }
        } else if (record instanceof NamedReading) {
            device = updateConverter(record);
        } else {
            device = null;
        }
        return device;
    }

    /**
     * -200 is the value networkUpdateTask gives devices unseen for 100 seconds, and 0 has its own
     * icon; otherwise -65 gives level 4, -75 level 3, -95 level 2, and -100 falls through to level
     * 1 because it is not above -100.
     */
    public static int getSignalIconRes(int signal) {
        if (signal == -200) {
            return R.drawable.ic_signal_strength_none;
        } else if (signal == 0) {
            return R.drawable.ic_signal_strength_0;
        } else if (signal > -70) {
            return R.drawable.ic_signal_strength_4;
        } else if (signal > -90) {
            return R.drawable.ic_signal_strength_3;
        } else if (signal > -100) {
            return R.drawable.ic_signal_strength_2;
        } else {
            return R.drawable.ic_signal_strength_1;
        }
    }

    /**
     * Always builds a new device and replaces any entry under the label; hasNickname is true only
     * with a draft. The record is cast to RecordSlots, and its slots are rebuilt from
     * infrastructureUpdater.getInfrastructures(), which takes no bridge label.
     */
    private DiscoveredDevice createBridge(DeviceAddress record, InfrastructureDraft draft) {
        String alias = "";
        String zip = "";
        String location = "";
        if (draft != null) {
            alias = draft.deviceName;
            zip = draft.getAddress();
            location = draft.address2;
        }
        DiscoveredDevice bridge = new DiscoveredDevice(record, DeviceType.READy4GBridge, null, record.label, alias, zip, location, "", record.sequence, draft != null);
        bridges.put(record.label, bridge);

        // The old meter list is dropped first, so when getInfrastructures returns null the bridge
        // ends with no bridgeMeters entry and an empty slot list.
        if (bridgeMeters.containsKey(record.label)) {
            bridgeMeters.remove(record.label);
        }
        final RecordSlots recordSlots = (RecordSlots) record;
        recordSlots.slots = new ArrayList<RecordEntry>();
        List<GcdCommandWrapper> meters = infrastructureUpdater.getInfrastructures();
        if (meters != null) {
            List<String> meterIds = new ArrayList<>();

            for (GcdCommandWrapper meter : meters) {
                meterIds.add(meter.command.getIdentityNumber());
                recordSlots.slots.add(createMeterEntry(meter.command));
            }
            bridgeMeters.put(record.label, meterIds);
        }

        return bridge;
    }

    /**
     * Creates the converter on first sight, then takes the alias from the telegram text; address
     * fields and the alias change only when a cached meter is found under that alias, so a failed
     * lookup is retried on the next telegram.
     */
    private DiscoveredDevice updateConverter(DeviceAddress record) {
        DiscoveredDevice meterSide = radioConverters.get(record.label);
        if (meterSide == null) {
            meterSide = createRadioConverter((NamedReading) record);
            radioConverters.put(record.label, meterSide);
        }

        String alias = ((NamedReading) record).text;

        if (alias != null) {
            if (TextUtils2.isNullOrBlank(meterSide.alias) || !meterSide.alias.equals(alias)) {
                CachedMeter details = meterStore.getMeterBySerialNumber(alias);
                if (details != null) {
                    meterSide.addressPrefix = details.address;
                    meterSide.addressSuffix = details.address2;
                    meterSide.alias = alias;
                }
            }
        }

        meterSide.rssi = record.sequence;
        meterSide.lastSeenMillis = System.currentTimeMillis();
        return meterSide;
    }

    /**
     * hasNickname here means the meter store holds an encryption key for the label, not a cached
     * meter record.
     */
    private DiscoveredDevice createRadioConverter(NamedReading record) {
        final String status = "";

        String info = ResourceStrings.getDeviceTypeName(context, record.value);
        boolean hasNickname = meterStore.getEncryptionKey(record.label) != null;
        String log = "Found: " + record.value + " " + record.label + " (" + record.text + ")";
        AppLog.logInfo(TAG, log);
        return new DiscoveredDevice(record, DeviceType.RadioConverterMeterSide, null,
                record.label, info, "", "", status, record.sequence, hasNickname);
    }

    /**
     * Turns one infrastructure identity into a slot entry whose owner is a MeterReading carrying
     * its manufacturer, identity, version and device type bytes.
     */
    private RecordEntry createMeterEntry(WMBusExtendedIdentity meter) {
        RecordEntry entry = new RecordEntry();
        // Seconds become milliseconds so networkUpdateTask can compare counter with
        // currentTimeMillis; the L suffix makes the product long, so large second values don't
        // wrap.
        entry.counter = meter.timestamp * 1000L;
        // The channel is what networkUpdateTask sets to -200 when the entry is more than 100
        // seconds old.
        entry.channel = meter.count;
        DeviceAddress owner = new MeterReading();
        owner.codeBytes = meter.manufacturerId;
        owner.serialBytes = meter.identityNumber;
        owner.versionMajor = meter.version;
        owner.versionMinor = meter.deviceType;
        owner.label = meter.getIdentityNumber();
        entry.owner = owner;
        return entry;
    }

    protected void notifyListenersUpdated(final DiscoveredDevice connectedDevice) {
        synchronized (listeners) {
            for (final DeviceListener listener : listeners) {
                listener.onDeviceFound(connectedDevice);
            }
        }
    }

    public void addListener(DeviceListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                AppLog.logInfo(TAG, "Listener registered: " + listener.toString());
                listeners.add(listener);
            }
        }
    }

    /**
     * Every 60 seconds, marks devices and slot entries not heard for over 100 seconds with -200: a
     * meter last seen 120 seconds ago drops to -200 and listeners hear of it once, since already
     * marked devices are skipped.
     */
    private final Runnable networkUpdateTask = new Runnable() {
        @Override public void run() {

            try {
                AppLog.logInfo(TAG, "Network list update task started");

                long t = System.currentTimeMillis();

                // Reset RSSI of meters not seen for 100 seconds
                for (DiscoveredDevice meter : meters.values()) {
                    if (meter.rssi != -200 && (t - meter.lastSeenMillis) > (1000 * 100)) {
                        meter.rssi = -200;
                        notifyListenersUpdated(meter);
                    }
                }

                // Then handle repeaters
                for (DiscoveredDevice repeater : repeaters.values()) {
                    ExtendedRecord repeaterRecord = (ExtendedRecord) repeater.meterType;
                    if (repeaterRecord.slotList != null) {
                        for (RecordEntry slot : repeaterRecord.slotList) {
                            // Slot entries are marked silently; only the repeater's own rssi
                            // change notifies listeners.
                            if (slot.channel != -200 && (t - slot.counter) > (1000 * 100)) {
                                slot.channel = -200;
                            }
                        }
                    }
                    if (repeater.rssi != -200 && (t - repeater.lastSeenMillis) > (1000 * 100)) {
                        repeater.rssi = -200;
                        notifyListenersUpdated(repeater);
                    }
                }

                for (DiscoveredDevice bridge : bridges.values()) {
                    RecordSlots bridgeSlots = (RecordSlots) bridge.meterType;
                    if (bridgeSlots.slots != null) {
                        for (RecordEntry slot : bridgeSlots.slots) {
                            if (slot.channel != -200 && (t - slot.counter) > (1000 * 100)) {
                                slot.channel = -200;
                            }
                        }
                    }

                    if (bridge.rssi != -200 && (t - bridge.lastSeenMillis) > (1000 * 100)) {
                        bridge.rssi = -200;
                        notifyListenersUpdated(bridge);
                    }
                }

                AppLog.logInfo(TAG, "Network list update task completed");
                // The re-post sits inside the try, so an exception stops the periodic task until
                // startUpdateTask runs again.
                handler.postDelayed(this, 60000); // Repeat after 60 seconds

            } catch (Exception e) {
                AppLog.logError(TAG, "Network list update task failed", e);
            }
        }
    };

    /**
     * Posted with a 300000 ms delay by beginSnoos and startSnoosInternal, and cancelled by every
     * stop path.
     */
    private final Runnable stopSnoosTask = new Runnable() {
        @Override public void run() {
            try {
                stopSnoosInternal();

            } catch (Exception e) {
                AppLog.logError(TAG, "Stop snoos task failed", e);
            }
        }
    };

    /**
     * STOPPED drops all frames; PENDING_TRANSPARENT_COMMAND sends the queue head once 20 seconds
     * have passed; TRANSPARENT_COMMAND waits for an ErrorResponse to resume M-Bus data.
     */
    public enum SnoosState {
        SNOOS_IN_PROGRESS,
        STOPPED,
        TRANSPARENT_COMMAND,
        PENDING_TRANSPARENT_COMMAND
    }

    /**
     * Attached in beginSnoos and detached by stopSnoos, stopSnoosInternal and shutDown, so frames
     * arrive only during a session.
     */
    final ReaderDeviceCallback readerListener =
    new ReaderDeviceCallback() {

        @Override public void onFrameReceived(ReaderDevice gatt, byte[] packet, KmpPacket kmpPacket) {
            // Nothing to do here
        }

        // Every reader snapshot lands here and is routed by state: resume after an error, send a
        // queued command, or decode.
        @Override public void onFrameSent(ReaderDevice gatt, byte[] payload, TelegramSnapshot packet) {
            long now = System.currentTimeMillis();

            // An error response while a transparent command is active resumes M-Bus data
            if (state == SnoosState.TRANSPARENT_COMMAND && packet instanceof ErrorResponse) {
                if (AppConfig.isAutoConnect) {
                    deviceReader.startMbusDataWithBroadcast();

                } else {
                    deviceReader.startMbusData();
                }

                // Commands added while one was in flight keep the manager in the pending state, so
                // they go out after the 20-second gap.
                if (pendingCommands.size() > 0) {
                    state = SnoosState.PENDING_TRANSPARENT_COMMAND;
                } else {
                    state = SnoosState.SNOOS_IN_PROGRESS;
                }

            } else if (state == SnoosState.PENDING_TRANSPARENT_COMMAND
                        && ((now - lastCommandTime) > (20 * 1000))) {

                sendPendingCommand();

            } else {
                onPacketReceived(gatt, payload, packet);
            }
        }

        // Only a failed BCU ends a running session; any other state, including transparent-command
        // states, is left alone.
        @Override public void onDeviceFailed(ReaderDevice gatt) {
            ConnectDeviceType type = gatt.getDeviceType();
            if (type == ConnectDeviceType.BCU) {
                AppLog.logTrace(TAG,"onConnectionLost()");
                // Setting STOPPED first makes onPacketReceived ignore frames, and
                // notifyConnectionLost then runs the full stop and listener calls.
                if(state==SnoosState.SNOOS_IN_PROGRESS){
                    state = SnoosState.STOPPED;
                    notifyConnectionLost();
                }
            }
        }

        // Unlike onDeviceFailed, this reacts to any lost device type, but only while
        // SNOOS_IN_PROGRESS.
        @Override public void onDeviceLost(ReaderDevice gatt) {
            AppLog.logTrace(TAG,"onConnectFailed()");
            if(state==SnoosState.SNOOS_IN_PROGRESS){
                state = SnoosState.STOPPED;
                notifyConnectionLost();
            }
        }

        @Override public void onDeviceUpdated(ReaderDevice gatt) {

        }

        @Override public void onDeviceConnectionChanged(ReaderDevice gatt, boolean isMultiple) {
        }

        // While a session is running: no BCU connection means loss; otherwise, if M-Bus data
        // stopped, the session restarts through startSnoos, which sets filterEnabled to false, and
        // listeners are told the reader is ready.
        @Override public void onDeviceRetrying(ReaderDevice gatt) {
            AppLog.logInfo(TAG, "onConnectedAndReady(). State: " + state.toString());
            if(state==SnoosState.SNOOS_IN_PROGRESS){
                if(!deviceReader.isConnectedTo(ConnectDeviceType.BCU)) {
                    notifyConnectionLost();
                } else {
                    if (!isSnoosActive()) {
                        try {
                            startSnoos();
                            AppLog.logInfo(TAG, "Snoos automatically resumed");
                        } catch (AppException e) {
                            AppLog.logInfo(TAG, "Not possible to resume snoos after reconnect:" + e);
                        }
                    }
                    notifyListenersReady();
                }
            }
        }
    };
}
