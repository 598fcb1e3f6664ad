/*
 * Runs firmware updates on meters and gateways described by a signed, encrypted update package.
 * applyPackage checks the package file's SHA-256, extracts the verified content, decrypts it to
 * JSON as a PackitFileDto, and builds the KmpSession that performs the update. The setSelected and
 * setDevice methods fill the shared meters map with targets keyed by serial number. In the
 * discovery path, startUpdate registers readerListener so that a received frame for a pending
 * target starts an UpdateMeterThread; setDeviceFlags and startPostUpdateHandlers start a thread
 * directly for one device. The thread connects, finds a module address, runs the handlers and the
 * session steps, then records the result; events reach listeners on the main thread, and the last
 * state and progress are kept so late listeners can be replayed.
 */
package com.selvomex.readyapp.meter;

import android.os.Handler;
import android.os.Looper;

import com.j256.ormlite.stmt.QueryBuilder;
import com.selvomex.androidutils.reader.ConnectDeviceType;
import com.selvomex.androidutils.reader.ReaderDevice;
import com.selvomex.androidutils.reader.ReaderDeviceCallback;
import com.selvomex.androidutils.reader.ReaderDeviceCallbackAdapter;
import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.AppConfig;
import com.selvomex.readyapp.util.TextUtils2;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.Group;
import com.selvomex.readyapp.db.model.GroupMeterRelation;
import com.selvomex.readyapp.db.model.MeterUpdatePackage;
import com.selvomex.readyapp.error.ConfigurationException;
import com.selvomex.readyapp.error.FileValidationException;
import com.selvomex.readyapp.error.WrappedException;
import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.mapper.GsonProvider;

import app.util.AppLog;
import app.util.DigestHelper;
import mbus.usb.PacketAssembler;
import app.meter.reader.model.DeviceAddress;
import app.meter.reader.model.MeterReading;
import app.crypto.AesCbcX923Padding;
import f.b.b.crypto.Decryptor;
import f.b.b.crypto.dto.PackitCommandDto;
import f.b.b.crypto.dto.PackitCommandsDto;
import f.b.b.crypto.dto.PackitFileDto;
import f.b.b.crypto.dto.PackitKeyDto;
import app.meter.identity.RequestBuilder;
import app.module.GetRadioStateRequest;
import app.module.ModuleTypeResponse;
import kmp.error.KmpException;
import app.telegram.model.KmpLinkLayer;
import app.telegram.decode.WMBusFrame;
import reader.protocol.command.FrameInfoResponse;
import telegram.TelegramSnapshot;
import f.b.b.signing.SignedDataExtractor;
import com.selvomex.readyapp.error.ProtocolException;
import meter.base.StringUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Firmware update feature
 */
public class DeviceUpdateManager implements UpdateController {
    /**
     * Unwraps the signed package bytes in applyPackage; its failures are reported as
     * InvalidSignature.
     */
    private final SignedDataExtractor pkcs7Validator;
    /**
     * Not used directly here; it is handed to every DeviceUpdateHandler built by applyPackage and
     * setConfig.
     */
    private final AesCbcX923Padding packitContentCryptor;
    /**
     * Turns the content extracted by pkcs7Validator into the JSON bytes that Gson parses.
     */
    private final Decryptor packitCryptor;
    private final KmpConnection kmpManager;
    private final ReaderManager readerManager;
    private final DeviceRepository deviceIdentificationManager;
    /**
     * Shared with PacketAssembler.parsePacket across calls to onFrameSent, so response frames can
     * be gathered over several callbacks before a WMBusFrame comes back.
     */
    final Queue<FrameInfoResponse> responseQueue = new LinkedList<>();
    /**
     * Update targets keyed by serial number string. onFrameSent looks frames up with
     * String.valueOf of the frame serial, so a key must match that text exactly; each selection
     * method clears the map before filling it.
     */
    final HashMap<String, UpdateTarget> meters = new HashMap<>();
    /**
     * Kept free of duplicates by addListener; iterated both on the reader callback thread
     * (onFrameReceived) and on the main thread (events and progress).
     */
    final List<UpdateCallback> listeners = new ArrayList<>();
    /**
     * Guards the check and assignment of meterInUpdate, which onFrameSent and the end of
     * UpdateMeterThread.run both touch from different threads.
     */
    final Object lock = new Object();
    /**
     * Built by applyPackage or setConfig and cleared by reset; while it is null, onFrameSent
     * starts no update.
     */
    KmpSession updateOperation;
    /**
     * The target being worked on; while it is non-null, onFrameSent ignores further discoveries.
     * UpdateMeterThread sets it back to null when it ends.
     */
    UpdateTarget meterInUpdate;
    private final PersistenceManager persistenceManager;
    private final MeterRepository cacheProvider;
    /**
     * State and target last broadcast; replayLastState sends them to a listener that registers
     * late. resetProgress clears both.
     */
    private UpdateEvent lastState = null;
    private UpdateTarget lastMeter = null;
    /**
     * Last progress pair; -1 in progressMax means nothing to replay.
     */
    private int progressValue = -1;
    private int progressMax = -1;
    /**
     * Gates every broadcast and is what isRunning reports; set by startUpdate, beginUpdate and
     * startPostUpdateHandlers, cleared by reset.
     */
    private boolean started = false;
    /**
     * Lets onFrameSent start updates; startUpdate may turn it on only after a delay.
     */
    private boolean updateEnabled = false;
    /**
     * Read in the finally block of UpdateMeterThread to decide whether kmpManager.reset closes the
     * connection.
     */
    private boolean keepConnectionOpen = false;

    /**
     * Run in list order before the session starts; the first false result makes the update fail.
     */
    List<UpdateHandler> preUpdateHandlers;
    /**
     * Run in list order after a successful endSession; a false result turns Updated into
     * UpdateFailed.
     */
    List<UpdateHandler> postUpdateHandlers;
    PackitFileDto updateFile;
    /**
     * The most recently started update thread; interruptUpdateThread acts only on this one.
     */
    Thread updateThread = null;

    /**
     * Only stored and returned for the caller; -1 until setSelectedFileId is called.
     */
    private int selectedIndex = -1;
    private final ArrayList<String> selectedGroupNames = new ArrayList<>();
    /**
     * Set by determineUpdateType; Gateway makes getMeterIds and setSelectedGroups translate file
     * serials through the meter cache.
     */
    private DeviceCategory updateType = DeviceCategory.Unknown;
    /**
     * Set by interruptUpdateThread and cleared at the start of each run; when true at the end, the
     * result is dropped and the target goes back to NeedsUpdate without a broadcast.
     */
    public boolean interrupted = false;
    /**
     * Reader callbacks: onFrameSent starts updates for discovered targets, onDeviceRetrying
     * restarts M-Bus data, onDeviceFailed stops a running update.
     */
    public ReaderDeviceCallback readerListener = new ReaderDeviceCallbackAdapter() {
        // Listeners hear of every FrameInfoResponse before any check, so onFrameReceived fires
        // even while updates are disabled or another meter is in update.
        @Override
        public void onFrameSent(ReaderDevice from, byte[] buffer, TelegramSnapshot message) {
            if (message instanceof FrameInfoResponse) {
                DiscoveredDevice d = null;
                try {
                    for (UpdateCallback listener : listeners){
                        listener.onFrameReceived();
                    }

                    // A parse error is logged and leaves d null, so such a frame never starts an
                    // update.
                    WMBusFrame p = PacketAssembler.parsePacket(message, responseQueue);
                    // Only frames from a serial present in meters produce a DiscoveredDevice; all
                    // others end at the null check below.
                    if (p != null && meters.get(String.valueOf(p.getSerialNumber())) != null) {
                        d = new DiscoveredDevice(p, ((FrameInfoResponse) message).checksum);
                    }
                } catch (Exception ex) {
                    AppLog.logVerbose("DeviceUpdateManager", "Error parsing KmRf response: " + ex);
                }

                // Checked after parsing so the response queue keeps assembling frames during a
                // startUpdate delay.
                if (!updateEnabled) {
                    return;
                }

                synchronized (lock) {
                    if (meterInUpdate != null) {
                        // we're updating a meter - let's forget discovering new devices
                        return;
                    }
                }

                if (d != null) {
                    AppLog.logInfo("DeviceUpdateManager", "Found device that needs update: " + d.serialNumber + " Latest RSSI=" + d.rssi);
                } else {
                    return;
                }

                UpdateTarget meter;
                // Check and start happen under one lock, so two frames arriving together cannot
                // start two threads. For example, a frame from a target in NeedsUpdate starts a
                // thread, while a frame from one already in Updated or AlreadyUpdated is ignored.
                synchronized (lock) {
                    meter = meters.get(d.serialNumber);
                    if (meter != null
                            && meter.state == UpdateState.NeedsUpdate
                            && meterInUpdate == null
                            && updateOperation != null) {

                        AppLog.logInfo("DeviceUpdateManager", "Starting update of: " + d.serialNumber);
                        meterInUpdate = meter;
                        // The frame becomes the target's details, so openConnection and
                        // connectMeter address the device by what was just heard instead of by
                        // serial alone.
                        meterInUpdate.details = new MeterReading(d.frame);
                        updateThread = new Thread(new UpdateMeterThread(updateOperation));
                        updateThread.start();
                    }
                }
            }
        }

        // On a BCU retry, M-Bus data restarts only when a single supported BCU is present and
        // startUpdate or beginUpdate has set started.
        @Override
        public void onDeviceRetrying(ReaderDevice device) {
            super.onDeviceRetrying(device);

            if (device.getDeviceType() == ConnectDeviceType.BCU && readerManager.hasSingleSupportedBcu()) {
                AppLog.logDebug("DeviceUpdateManager", "Established connection to C2 BCU, start MBusData? " + started);

                if (started) {
                    readerManager.startMbusData();
                }
            }
        }

        // With a single supported BCU still connected the update carries on; otherwise the running
        // thread is interrupted and listeners are told the connection was lost.
        @Override
        public void onDeviceFailed(ReaderDevice device) {
            super.onDeviceFailed(device);
            AppLog.logTrace("DeviceUpdateManager", "Lost connection to: " + device);

            if (readerManager.hasSingleSupportedBcu()) {
                // connection lost, but we're still connected to C2
                AppLog.logInfo("DeviceUpdateManager", "Connection lost to a device, but still connected to C2");
            } else {
                interruptUpdateThread();
                resetProgress();
                // resetProgress clears lastState, so the interrupted state must be recorded after
                // it. A later replayLastState then reports
                // UpdateMeterInterrupted.
                lastState = UpdateEvent.UpdateMeterInterrupted;

                for (UpdateCallback listener : listeners) {
                    listener.onConnectionLost();
                }
            }
        }
    };

    /**
     * Instantiates a new instance of the meter update manager
     *
     * @param persistenceManager the local database provider
     * @param packitContentCryptor the file content cryptor
     * @param packitCryptor the file decryptor
     * @param pkcs7Validator the file signer validator
     * @param cacheProvider the local meter cache provider
     * @param kmpManager the KMP connection manager
     * @param readerManager the reader device manager
     * @param deviceIdentificationManager the device identification manager
     */
    public DeviceUpdateManager(
            PersistenceManager persistenceManager,
            AesCbcX923Padding packitContentCryptor,
            Decryptor packitCryptor,
            SignedDataExtractor pkcs7Validator,
            MeterRepository cacheProvider,
            KmpConnection kmpManager,
            ReaderManager readerManager,
            DeviceRepository deviceIdentificationManager
    ) {
        // Every dependency is required; a null one fails construction with
        // IllegalArgumentException naming the parameter.
        if (persistenceManager == null) {
            throw new IllegalArgumentException("Missing persistenceManager");
        }
        if (packitContentCryptor == null) {
            throw new IllegalArgumentException("Missing packitContentCryptor");
        }
        if (packitCryptor == null) {
            throw new IllegalArgumentException("Missing packitCryptor");
        }
        if (pkcs7Validator == null) {
            throw new IllegalArgumentException("Missing pkcs7Validator");
        }
        if (cacheProvider == null) {
            throw new IllegalArgumentException("Missing cacheProvider");
        }
        if (kmpManager == null) {
            throw new IllegalArgumentException("Missing kmpManager");
        }
        if (readerManager == null) {
            throw new IllegalArgumentException("Missing readerManager");
        }
        if (deviceIdentificationManager == null) {
            throw new IllegalArgumentException("Missing deviceIdentificationManager");
        }
        this.persistenceManager = persistenceManager;
        this.packitContentCryptor = packitContentCryptor;
        this.packitCryptor = packitCryptor;
        this.pkcs7Validator = pkcs7Validator;
        this.cacheProvider = cacheProvider;
        this.kmpManager = kmpManager;
        this.readerManager = readerManager;
        this.deviceIdentificationManager = deviceIdentificationManager;
    }

    /**
     * Scans every response value in the file's address search commands; the first match of the
     * pattern (X as wildcard) makes the update a Gateway, and no match makes it a Meter.
     */
    private void determineUpdateType() {
        for (PackitCommandsDto commands : updateFile.kmpAddressSearch) {
            for (PackitCommandDto command : commands.commands) {
                try {
                    if (StringUtil.matchesPattern(command.responseValue, "XX8B01XXXX", 'X')) {
                        this.updateType = DeviceCategory.Gateway;
                        AppLog.logInfo("DeviceUpdateManager", "mDeviceUpdateType set to: " + updateType);
                        return;
                    }
                } catch (IllegalArgumentException e) {
                    AppLog.logErrorWithThrowable("DeviceUpdateManager", "Failed to check device type of update file.", e);
                }
            }
        }

        this.updateType = DeviceCategory.Meter;
        AppLog.logInfo("DeviceUpdateManager", "mDeviceUpdateType set to: " + updateType);
    }

    /**
     * Returns the first target entry whose serial equals that of meterInUpdate, or null when the
     * file has no targets or none match; meterInUpdate must be set first.
     */
    private PackitKeyDto findCurrentMeterEntry() {
        List<PackitKeyDto> list = updateFile.targets;
        if (list != null) {
            for (PackitKeyDto entry : list) {
                if (entry.serialNumber.equals(meterInUpdate.serialNumber)) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Acts only when the last thread is still alive; the flag is set before interrupt so the
     * thread's finally block sees it even if the interrupt is not noticed.
     */
    private void interruptUpdateThread() {
        if (updateThread != null && updateThread.isAlive()) {
            AppLog.logInfo("DeviceUpdateManager", "Interrupting UpdateMeterThread");
            this.interrupted = true;
            updateThread.interrupt();
        }
    }

    /**
     * -1 marks that no progress is known. replayLastProgress replays progress only when progressMax is
     * not -1.
     */
    private void resetProgress() {
        progressValue = -1;
        progressMax = -1;
        lastState = null;
        lastMeter = null;
    }

    /**
     * Events passed to UpdateCallback.onEvent; the last one is kept in lastState for replay.
     */
    public enum UpdateEvent {
        UpdateMeterInterrupted,
        UpdateMeterFailed,
        UpdateMeterStarted,
        UpdateMeterNotPossible,
        UpdateMeterCompleted,
        ConnectingToMeter,
        ValidatingConnectedDevice,
        ValidatingUpdate
    }

    // <editor-fold defaultstate="collapsed" desc=" Business Logic">
    @Override
    public List<UpdateTarget> getDevicesAlreadyUpdated() {
        // Filters the current targets by state; order follows the HashMap, not the update file.
        List<UpdateTarget> devicesAlreadyUpdated = new ArrayList<>();
        for (UpdateTarget meter : meters.values()) {
            if (meter.state == UpdateState.AlreadyUpdated) {
                devicesAlreadyUpdated.add(meter);
            }
        }

        return devicesAlreadyUpdated;
    }

    @Override
    public List<UpdateTarget> getDevicesNeedingUpdate() {
        List<UpdateTarget> devicesNeedingUpdate = new ArrayList<>();
        for (UpdateTarget meter : meters.values()) {
            if (meter.state == UpdateState.NeedsUpdate) {
                devicesNeedingUpdate.add(meter);
            }
        }

        return devicesNeedingUpdate;
    }

    @Override
    public List<UpdateTarget> getDevices() {
        return new ArrayList<>(meters.values());
    }

    @Override
    public List<String> getSerialNumbers() {
        List<String> serialNumbers = new ArrayList<>();

        if (updateFile != null) {
            List<PackitKeyDto> keys = updateFile.targets;

            if (keys != null) {
                for (PackitKeyDto entry : keys) {
                    serialNumbers.add(entry.serialNumber);
                }
            }
        }

        return serialNumbers;
    }

    @Override
    public List<Integer> getMeterIds() {
        List<Integer> meterIds = new ArrayList<>();

        if (updateFile != null) {
            List<PackitKeyDto> keys = updateFile.targets;

            if (keys != null) {
                for (PackitKeyDto entry : keys) {
                    String meterSerialNumber = null;

                    if (updateType == DeviceCategory.Gateway) {
                        AppLog.logInfo("DeviceUpdateManager", "Looking up cachedMeter from Gateway");
                        meterSerialNumber = cacheProvider.resolveSerialNumber(entry.serialNumber);
                    } else {
                        meterSerialNumber = entry.serialNumber;
                    }

                    // Entries that cannot be resolved or are not cached are skipped, so three
                    // targets with one unknown give two ids.
                    if (meterSerialNumber != null) {
                        CachedMeter meter = cacheProvider.getMeterBySerialNumber(meterSerialNumber);
                        if (meter != null) {
                            meterIds.add(meter.meterId);
                        }
                    }
                }
            }
        }

        return meterIds;
    }

    /**
     * Does nothing when there are no targets or no file, and then started stays false.
     */
    @Override
    public void startUpdate() {
        AppLog.logInfo("DeviceUpdateManager", "startUpdate(); meterCount=" + meters.size() + " file=" + (updateFile != null ? updateFile.logicalName : null));
        if (meters.size() == 0) {
            return;
        } else if (updateFile == null) {
            return;
        }

        // Clears old progress and state before listening, so replay does not show the previous
        // run.
        resetProgress();
        // The configured value is multiplied by 1000 for postDelayed milliseconds; a value of 5
        // keeps discovery from starting updates for 5000 ms. A single target, or a value of 0 or
        // less, enables updates at once.
        if (meters.size() > 1 && AppConfig.batteryThresholdPercent > 0) {
            // hold back updates for the configured number of seconds
            updateEnabled = false;
            Handler batteryTestResumeHandler = new Handler(Looper.getMainLooper());
            batteryTestResumeHandler.postDelayed(() -> {
                updateEnabled = true;
            }, AppConfig.batteryThresholdPercent * 1000);
        } else {
            updateEnabled = true;
        }
        // The listener is added before M-Bus data starts and started is set last; onDeviceRetrying
        // restarts data only once started is true.
        kmpManager.reset();
        readerManager.addConnectionListener(readerListener);
        readerManager.startMbusData();
        this.started = true;
    }

    @Override
    public void replayLastState(UpdateCallback listener) {
        if (listener != null) {
            if (lastState != null) {
                // replay the last known state to the listener
                listener.onEvent(lastMeter, lastState);
            }
        }
    }

    @Override
    public void clearListener(UpdateCallback listener) {
        if (listeners.contains(listener)) {
            AppLog.logInfo("DeviceUpdateManager", "Listener unregistered: " + listener.toString());
            listeners.remove(listener);
        }
    }

    @Override
    public boolean isRunning() {
        return started;
    }

    @Override
    public PackitFileDto getConfig() {
        return this.updateFile;
    }

    @Override
    public DeviceCategory getUpdateType() {
        return updateType;
    }

    @Override
    public void replayLastProgress(UpdateCallback listener) {
        if (listener != null) {
            // replay the last known progress to the listener
            if (progressMax != -1) {
                listener.onProgress(lastMeter, progressValue, progressMax);
            }
        }
    }

    @Override
    public ArrayList<String> getSelectedGroupNames() {
        return selectedGroupNames;
    }

    @Override
    public int getSelectedFileId() {
        return selectedIndex;
    }

    @Override
    public void reset() {
        AppLog.logDebug("DeviceUpdateManager", "Resetting");
        kmpManager.reset();
        readerManager.stopMbusData();
        readerManager.removeConnectionListener(readerListener);
        meters.clear();
        updateFile = null;
        updateOperation = null;
        preUpdateHandlers = null;
        postUpdateHandlers = null;
        meterInUpdate = null;
        updateEnabled = false;
        started = false;
        resetProgress();
        interruptUpdateThread();
    }

    /**
     * Makes the cached meter with this serial the only target and runs just the post-update
     * handlers on a new thread, at the given address. setSelectedMeter throws when the
     * serial is not cached. started is set before the thread so its broadcasts are not dropped.
     */
    @Override
    public void startPostUpdateHandlers(String serialNumber, int address) {
        setSelectedMeter(cacheProvider.getMeterBySerialNumber(serialNumber));
        meterInUpdate = meters.get(serialNumber);
        this.started = true;

        // The address argument is handed straight to the handlers; no connection step or address
        // search runs on this path.
        new Thread(() -> {
            try {
                broadcastState(meterInUpdate, UpdateEvent.UpdateMeterStarted);

                if (runPostUpdateHandlers(KmpCommunicationDevice.create(meterInUpdate.serialNumber, meterInUpdate.firmwareVersion), address)) {
                    broadcastState(meterInUpdate, UpdateEvent.UpdateMeterCompleted);
                } else {
                    broadcastState(meterInUpdate, UpdateEvent.UpdateMeterFailed);
                }
            } catch (Exception e) {
                AppLog.logError("DeviceUpdateManager", "Error executing Post Update Handlers", e);
                broadcastState(meterInUpdate, UpdateEvent.UpdateMeterFailed);
            }
        }).start();
    }

    @Override
    public void setSelectedGroups(List<Group> groups) throws SQLException {
        meters.clear();

        List<Integer> groupIds = new ArrayList<>();
        boolean selectAll = false;
        for (Group group : groups) {
            if (group.dirty) {
                selectAll = true;
            } else {
                groupIds.add(group.id);
            }
        }

        if (selectAll) {
            // a flagged group selects every serial number in the update file
            // instead of looking at stored groups

            List<String> serialNumbers = getSerialNumbers();
            for (String serialNumber : serialNumbers) {
                // For a gateway file, the entry is keyed by the attached meter serial while the
                // target carries the gateway serial and the gateway's encryption key.
                if (updateType == DeviceCategory.Gateway) {
                    AppLog.logInfo("DeviceUpdateManager", "We are updating a gateway, looking for a attached meter serial number to lookup location information");
                    String meterSerialNumber = cacheProvider.resolveSerialNumber(serialNumber);

                    if (meterSerialNumber != null) {
                        CachedMeter meter = cacheProvider.getMeterBySerialNumber(meterSerialNumber);

                        if (meter != null) {
                            String gatewaySerialNumber = meter.gatewaySerialNumber;

                            String encryptionKey = cacheProvider.getEncryptionKey(gatewaySerialNumber);

                            meters.put(meter.serialNumber, new UpdateTarget(meter.meterId, meter.gatewaySerialNumber, encryptionKey));
                        }
                    }
                } else {
                    // look up meters individually
                    CachedMeter meter = cacheProvider.getMeterBySerialNumber(serialNumber);
                    // Serials missing from the cache are skipped and get no target.
                    if (meter != null) {
                        meters.put(serialNumber, new UpdateTarget(meter.meterId, meter.serialNumber, meter.encryptionKey));
                    }
                }
            }
        } else {
            // go look up by group ids
            List<Integer> meterIds = getMeterIds();

            // find all meters of those groups
            QueryBuilder queryBuilder = persistenceManager.getQueryBuilder(GroupMeterRelation.class);
            queryBuilder.selectColumns("meter_id");
            // Rows must belong to a chosen group and to a meter that is a target of the update
            // file, as found by getMeterIds.
            queryBuilder.where().in("group_id", groupIds).and().in("meter_id", meterIds);

            // Raw results hold the selected meter_id as text in column 0, so it is parsed back to
            // an int.
            List<String[]> results = queryBuilder.queryRaw().getResults();
            for (String[] result : results) {
                int meterId = Integer.parseInt(result[0]);

                CachedMeter meter = cacheProvider.getMeterById(meterId);
                if (meter != null) {
                    // determine if it is a gateway or a meter, and use the appropriate id's
                    if (!TextUtils2.isNullOrBlank(meter.gatewaySerialNumber)) {
                        String encryptionKey = cacheProvider.getEncryptionKey(meter.gatewaySerialNumber);

                        // use the gateway serial number for update
                        meters.put(meter.gatewaySerialNumber, new UpdateTarget(meter.meterId, meter.gatewaySerialNumber, encryptionKey));
                    } else {
                        // meter is standalone
                        meters.put(meter.serialNumber, new UpdateTarget(meter.meterId, meter.serialNumber, meter.encryptionKey));
                    }
                }
            }
        }
    }

    @Override
    public void queueHandlers(List<UpdateHandler> postUpdateHandlers) {
        this.postUpdateHandlers = postUpdateHandlers;
    }

    /**
     * Makes this cached meter the only target, keyed by its own serial; a null meter throws.
     */
    public void setSelectedMeter(CachedMeter selectedMeter) {
        if (selectedMeter == null) {
            throw new IllegalArgumentException("Missing selectedMeter");
        }

        meters.clear();
        // for single update, we use the direct serial number
        meters.put(selectedMeter.serialNumber, new UpdateTarget(selectedMeter.meterId, selectedMeter.serialNumber, selectedMeter.encryptionKey));
    }

    @Override
    public void setSelectedFileId(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public void setSelectedGroupNames(ArrayList<String> groupNames) {
        selectedGroupNames.clear();

        if (groupNames != null) {
            selectedGroupNames.addAll(groupNames);
        }
    }

    @Override
    public void applyPackage(MeterUpdatePackage mup, File dbFolder) throws FileValidationException {
        // Cleared first, so any failure below leaves no update file in place.
        updateFile = null;

        byte[] fileHexData;
        File updateFileObject = new File(dbFolder, mup.fileName);
        if (updateFileObject.exists()) {
            String fileHash = mup.fileHash;

            if (DigestHelper.verifySha256(fileHash, updateFileObject)) {
                try {
                    FileInputStream fileInputStream = new FileInputStream(updateFileObject);
                    // The stream is read to the end into one array, which is then used as the
                    // signed input.
                    fileHexData = com.google.common.io.ByteStreams.toByteArray(fileInputStream);

                    byte[] fileContentsDecrypted = pkcs7Validator.extractVerified(fileHexData);

                    byte[] fileContentsJson = packitCryptor.decrypt(fileContentsDecrypted);
                    updateFile = GsonProvider.getGson().fromJson(new BufferedReader(new InputStreamReader(new ByteArrayInputStream(fileContentsJson))), PackitFileDto.class);

                    // Gson returns null for empty JSON input, which is reported as InvalidFile.
                    if (updateFile == null) {
                        AppLog.logVerbose("DeviceUpdateManager", "(setUpdateFile) Unknown error, fileHexData is null: " + mup.fileName);
                        throw new FileValidationException(FileValidationException.ValidationReason.InvalidFile);
                    }

                    updateOperation = new DeviceUpdateHandler(kmpManager, packitContentCryptor, updateFile, deviceIdentificationManager);

                    // determines if meter or gateway from the address search commands in the update file
                    determineUpdateType();
                } catch (com.google.gson.JsonSyntaxException ex) {
                    AppLog.logError("DeviceUpdateManager", "(setUpdateFile) JSON error: " + mup.fileName, ex);
                    throw new FileValidationException(FileValidationException.ValidationReason.InvalidJson);
                } catch (com.google.gson.JsonIOException ex) {
                    AppLog.logError("DeviceUpdateManager", "(setUpdateFile) JSON error: " + mup.fileName, ex);
                    throw new FileValidationException(FileValidationException.ValidationReason.InvalidJson);
                } catch (ProtocolException ex) {
                    AppLog.logError("DeviceUpdateManager", "(setUpdateFile) Signing error: " + mup.fileName, ex);
                    throw new FileValidationException(FileValidationException.ValidationReason.InvalidSignature);
                } catch (NoSuchAlgorithmException ex) {
                    AppLog.logError("DeviceUpdateManager", "(setUpdateFile) Signing error: " + mup.fileName, ex);
                    throw new FileValidationException(FileValidationException.ValidationReason.InvalidSignature);
                } catch (InvalidKeyException ex) {
                    AppLog.logError("DeviceUpdateManager", "(setUpdateFile) Signing error: " + mup.fileName, ex);
                    throw new FileValidationException(FileValidationException.ValidationReason.InvalidSignature);
                } catch (IllegalBlockSizeException ex) {
                    AppLog.logError("DeviceUpdateManager", "(setUpdateFile) Encryption error: " + mup.fileName, ex);
                    throw new FileValidationException(FileValidationException.ValidationReason.InvalidEncryption);
                } catch (BadPaddingException ex) {
                    AppLog.logError("DeviceUpdateManager", "(setUpdateFile) Encryption error: " + mup.fileName, ex);
                    throw new FileValidationException(FileValidationException.ValidationReason.InvalidEncryption);
                } catch (NoSuchPaddingException ex) {
                    AppLog.logError("DeviceUpdateManager", "(setUpdateFile) Encryption error: " + mup.fileName, ex);
                    throw new FileValidationException(FileValidationException.ValidationReason.InvalidEncryption);
                } catch (InvalidAlgorithmParameterException ex) {
                    AppLog.logError("DeviceUpdateManager", "(setUpdateFile) Encryption error: " + mup.fileName, ex);
                    throw new FileValidationException(FileValidationException.ValidationReason.InvalidEncryption);
                } catch (IOException ex) {
                    AppLog.logError("DeviceUpdateManager", "(setUpdateFile) Signing error: " + mup.fileName, ex);
                    throw new FileValidationException(FileValidationException.ValidationReason.InvalidSignature);
                }
            } else {
                AppLog.logVerbose("DeviceUpdateManager", "(setUpdateFile) Invalid hash of fileHexData: " + mup.fileName);
                throw new FileValidationException(FileValidationException.ValidationReason.InvalidHash);
            }
        } else {
            AppLog.logVerbose("DeviceUpdateManager", "(setUpdateFile) File not found: " + mup.fileName);
            throw new FileValidationException(FileValidationException.ValidationReason.InvalidFile);
        }
    }

    @Override
    public void addListener(UpdateCallback listener) {
        if (!listeners.contains(listener)) {
            AppLog.logInfo("DeviceUpdateManager", "Listener registered: " + listener.toString());
            listeners.add(listener);
        }
    }

    @Override
    public void setHandlers(List<UpdateHandler> preUpdateHandlers){
        this.preUpdateHandlers = preUpdateHandlers;
    }

    @Override
    public void setConfig(PackitFileDto config) {
        // Unlike applyPackage, this does not run determineUpdateType, so getUpdateType keeps its
        // previous value.
        this.updateFile = config;
        updateOperation = new DeviceUpdateHandler(kmpManager, packitContentCryptor, updateFile, deviceIdentificationManager);
    }

    @Override
    public void setDevice(CachedMeter selectedMeter) {
        setDeviceFlags(selectedMeter, true, false);
    }

    /**
     * Clears progress, makes the meter the only target, then starts its thread through
     * beginUpdate; a null meter throws.
     */
    public void setDeviceFlags(CachedMeter selectedMeter, boolean resetConnection, boolean leaveConnectionOpen) {
        if (selectedMeter == null) {
            throw new IllegalArgumentException("Missing cachedMeter");
        }

        resetProgress();

        setSelectedMeter(selectedMeter);
        beginUpdate(selectedMeter.serialNumber, resetConnection, leaveConnectionOpen);
    }

    @Override
    public void setDevice(KmpCommunicationDevice kmpCommunicationDevice) {
        if (kmpCommunicationDevice == null) {
            throw new IllegalArgumentException("Missing kmpCommunicationDevice");
        }

        meters.clear();
        meters.put(kmpCommunicationDevice.serialNumber, new UpdateTarget(-1, kmpCommunicationDevice.serialNumber, kmpCommunicationDevice.encryptionKey));
    }

    @Override
    public void setDeviceFlags(KmpCommunicationDevice kmpCommunicationDevice, boolean resetConnection, boolean leaveConnectionOpen) {
        if (kmpCommunicationDevice == null) {
            throw new IllegalArgumentException("Missing kmpCommunicationDevice");
        }

        resetProgress();

        setDevice(kmpCommunicationDevice);
        beginUpdate(kmpCommunicationDevice.serialNumber, resetConnection, leaveConnectionOpen);
    }

    /**
     * Starts one update thread directly instead of waiting for a discovery frame; returns quietly
     * when the serial is not a target or no file is loaded.
     */
    private void beginUpdate(String serialNumber, boolean resetConnection, boolean leaveConnectionOpen) {
        meterInUpdate = meters.get(serialNumber);
        if (meterInUpdate == null) {
            return;
        }

        // update meter with device address if:
        // - address matches the meter being updated
        // - there's an actual address object
        DeviceAddress deviceAddress = kmpManager.getMeter();
        // Reuses the address of the current KMP connection only when its label equals the serial;
        // otherwise the connection is reset and openConnection connects again.
        if (deviceAddress != null && deviceAddress.label.equals(serialNumber)) {
            meterInUpdate.details = deviceAddress;
        } else {
            // if we're not already connected to this device, we need to reset
            kmpManager.reset();
        }

        AppLog.logInfo("DeviceUpdateManager", "startUpdate(); meterCount=" + meters.size() + " file=" + (updateFile != null ? updateFile.logicalName : null));
        if (meters.size() == 0) {
            return;
        } else if (updateFile == null) {
            return;
        }

        // The listener is added so connection loss can interrupt this thread; updateEnabled also
        // lets discovery frames start pending targets after this one ends.
        readerManager.addConnectionListener(readerListener);
        updateEnabled = true;
        // The reset flag is set on the shared session before the thread starts, since the thread
        // reads the session it was given.
        updateOperation.setResetConnection(resetConnection);
        updateThread = new Thread(new UpdateMeterThread(updateOperation));
        updateThread.start();
        this.started = true;

        // Read only in the thread's finally block, which runs after the update steps.
        keepConnectionOpen = leaveConnectionOpen;
    }

    /**
     * Stores the result on the target, then maps it to an event: NeedsUpdate clears progress and
     * broadcasts Interrupted with no meter, CannotBeUpdated gives NotPossible, AlreadyUpdated and
     * Updated give Completed, anything else gives Failed.
     */
    private void setMeterState(UpdateTarget meterInUpdate, UpdateState status) {
        if (meterInUpdate == null) {
            return;
        }

        meterInUpdate.state = status;
        AppLog.logDebug("DeviceUpdateManager", "SetMeterState; Serial=" + meterInUpdate.serialNumber + " State=" + status);

        switch (status) {
            case NeedsUpdate:
                resetProgress();
                broadcastState(null, UpdateEvent.UpdateMeterInterrupted);
                break;
            case CannotBeUpdated:
                broadcastState(meterInUpdate, UpdateEvent.UpdateMeterNotPossible);
                break;
            case AlreadyUpdated:
            case Updated:
                broadcastState(meterInUpdate, UpdateEvent.UpdateMeterCompleted);
                break;
            default:
                // Clearing progressMax stops replayLastProgress from replaying the stale
                // percentage after a failure.
                progressMax = -1;
                broadcastState(meterInUpdate, UpdateEvent.UpdateMeterFailed);
                break;
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Broadcasting">
    private void broadcastState(final UpdateTarget meterInUpdate, final UpdateEvent status) {
        // Nothing is sent before the manager is started. The last state and meter are stored on
        // the calling thread so replayLastState can replay them; the listeners themselves are called
        // on the main thread.
        if (!started) {
            return;
        }
        lastState = status;
        lastMeter = meterInUpdate;

        // A new main-thread Handler is made per call; listeners are iterated when the post runs,
        // so one registered in between also gets the event.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            for (UpdateCallback listener : listeners) {
                listener.onEvent(meterInUpdate, status);
            }
        });
    }

    private void broadcastProgress(final UpdateTarget updateTarget, final int current, final int total) {
        // Progress is stored here so replayLastProgress can replay it; the listeners are called on the
        // main thread.
        if (!started) {
            return;
        }

        this.progressValue = current;
        this.progressMax = total;
        // Shares lastMeter with broadcastState, so replayLastState and replayLastProgress report
        // the same target.
        this.lastMeter = updateTarget;

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            for (UpdateCallback listener : listeners) {
                listener.onProgress(updateTarget, current, total);
            }
        });
    }
    // </editor-fold>

    private boolean runPostUpdateHandlers(KmpCommunicationDevice device, int address) throws Exception {
        // Runs handlers in order and stops at the first false; a null or empty list counts as
        // success, and exceptions pass to the caller.
        if (postUpdateHandlers != null) {
            for (UpdateHandler handler : postUpdateHandlers) {
                boolean result = handler.execute(kmpManager, device, address);
                if (!result) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Same rule as the post-update list: first false stops, no handlers means success.
     */
    private boolean runPreUpdateHandlers(KmpCommunicationDevice device, int address) throws Exception {
        if (preUpdateHandlers != null) {
            for (UpdateHandler handler : preUpdateHandlers) {
                boolean result = handler.execute(kmpManager, device, address);
                if (!result) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * One update attempt for meterInUpdate; the outcome is collected in resultState and applied in
     * the finally block.
     */
    private class UpdateMeterThread implements Runnable {
        private final KmpSession operation;
        /**
         * Stays null until a step decides the outcome; every completed path and catch block sets
         * it.
         */
        public UpdateState resultState = null;

        public UpdateMeterThread(KmpSession operation) {
            this.operation = operation;
        }

        /**
         * Progress and the interrupt flag are reset first, so a previous run's interrupt does not
         * cancel this one.
         */
        @Override
        public void run() {
            resetProgress();
            interrupted = false;

            broadcastState(meterInUpdate, UpdateEvent.UpdateMeterStarted);
            boolean connected = false;
            try {
                operation.startTimer();

                // connected turns true only after openConnection returns; a WrappedException
                // before that leaves the meter pending rather than failed.
                ModuleTypeResponse moduleTypeResponse = openConnection();
                connected = true;

                broadcastState(meterInUpdate, UpdateEvent.ValidatingConnectedDevice);
                AppLog.logInfo("DeviceUpdateManager", "Connection, getting module list");
                List<DeviceIdentity> devices = deviceIdentificationManager.listDevices(moduleTypeResponse);
                AppLog.logInfo("DeviceUpdateManager", "Found DeviceIdentity: " + devices);

                int address = -1;
                // Tries each module in list order and keeps the first address where the file's
                // address search commands succeed; for modules [A, B] where A fails and B
                // succeeds, address becomes B.address.
                if (devices != null) {
                    for (DeviceIdentity device : devices) {
                        AppLog.logInfo("DeviceUpdateManager", "Module address: " + device.address+ " looking for "+updateFile.kmpAddressSearch );

                        if (operation.writeRegisters(device.address, updateFile.kmpAddressSearch)) {
                            address = device.address;
                            break;
                        }
                    }
                }

                // -1 means no module passed the search, so the meter is marked CannotBeUpdated
                // without running any handlers.
                if (address == -1) {
                    AppLog.logVerbose("DeviceUpdateManager", "Device address search yielded no supported module in the device that could be updated");
                    resultState = UpdateState.CannotBeUpdated;
                } else {
                    KmpCommunicationDevice kmpMeter = KmpCommunicationDevice.createForDevice(meterInUpdate.details, meterInUpdate.firmwareVersion);

                    // A failing pre-update handler ends the attempt as UpdateFailed before any
                    // session starts.
                    if (!runPreUpdateHandlers(kmpMeter, address)) {
                        AppLog.logVerbose("DeviceUpdateManager", "Failed to run preUpdateHandlers");

                        resultState = UpdateState.UpdateFailed;
                    } else {
                        AppLog.logInfo("DeviceUpdateManager", "Determine if module is updated / can be updated");
                        // When the session cannot start, endSession tells the cases apart: true
                        // gives AlreadyUpdated, false gives CannotBeUpdated.
                        boolean readyToBeUpdated = operation.startSession(kmpMeter, address);
                        if (!readyToBeUpdated) {
                            AppLog.logInfo("DeviceUpdateManager", "Module cannot be updated, determine if it's already updated");

                            if (operation.endSession(kmpMeter, address)) {
                                resultState = UpdateState.AlreadyUpdated;
                            } else {
                                resultState = UpdateState.CannotBeUpdated;
                            }

                            AppLog.logInfo("DeviceUpdateManager", "Module is not getting update: " + resultState);
                        } else {
                            // forward the operation's progress to the listeners
                            KmpSession.ProgressCallback listener = (current, total) -> broadcastProgress(meterInUpdate, current, total);

                            AppLog.logInfo("DeviceUpdateManager", "Module needs update, executing");

                            broadcastState(meterInUpdate, UpdateEvent.UpdateMeterStarted);
                            // A target entry for this serial in the file selects
                            // uploadEncrypted with that entry. Without one, upload is used.
                            if (findCurrentMeterEntry() != null) {
                                operation.uploadEncrypted(kmpMeter, address, findCurrentMeterEntry(), listener);
                            } else {
                                operation.upload(kmpMeter, address, listener);
                            }

                            // ValidatingUpdate is broadcast after upload returns and before
                            // endSession checks the result.
                            broadcastState(meterInUpdate, UpdateEvent.ValidatingUpdate);
                            // endSession decides the result after upload. A post-update handler
                            // that returns false still turns Updated into UpdateFailed.
                            if (operation.endSession(kmpMeter, address)) {
                                resultState = UpdateState.Updated;

                                if (!runPostUpdateHandlers(kmpMeter, address)) {
                                    resultState = UpdateState.UpdateFailed;
                                }
                            } else {
                                AppLog.logInfo("DeviceUpdateManager", "Module not updated, reading presentation registers / device inventory");

                                // A failure to update the meter information is ignored so it cannot
                                // replace the UpdateFailed result.
                                try {
                                    deviceIdentificationManager.updateMeterInformation(meterInUpdate.serialNumber);
                                } catch (Exception ignored) {

                                }

                                resultState = UpdateState.UpdateFailed;
                            }
                        }
                    }
                }
            } catch (ConfigurationException ex) {
                AppLog.logError("DeviceUpdateManager", "DeviceUpdateException", ex);

                resultState = UpdateState.UpdateFailed;
            } catch (WrappedException ex) {
                AppLog.logError("DeviceUpdateManager", "KmpCommunicationException", ex);

                if (!connected) {
                    AppLog.logDebug("DeviceUpdateManager", "Initialization failed, retry update of device: "
                            + (meterInUpdate != null ? meterInUpdate.serialNumber : "n/a (reset?)"));

                    // the connection never opened, so the meter stays pending
                    resultState = UpdateState.NeedsUpdate;
                } else {
                    AppLog.logDebug("DeviceUpdateManager", "Setting update failed");
                    resultState = UpdateState.UpdateFailed;
                }
            } catch (KmpException ex) {
                AppLog.logError("DeviceUpdateManager", "KmpException", ex);

                resultState = UpdateState.UpdateFailed;
            } catch (Exception ex) {
                AppLog.logError("DeviceUpdateManager", "Unknown Exception", ex);

                resultState = UpdateState.UpdateFailed;
            } finally {
                // After an interrupt the result is dropped and the target goes back to NeedsUpdate
                // with no broadcast, so discovery may pick it up again.
                if (!interrupted) {
                    setMeterState(meterInUpdate, resultState);
                } else {
                    AppLog.logInfo("DeviceUpdateManager", "UpdateMeterThread interrupted: " + interrupted);
                    if (meterInUpdate != null) {
                        meterInUpdate.state = UpdateState.NeedsUpdate;
                    } else {
                        AppLog.logInfo("DeviceUpdateManager", "Meter being updated was null");
                    }
                }

                // The connection is reset unless the caller asked to keep it, whatever the result
                // was.
                if (keepConnectionOpen) {
                    AppLog.logDebug("DeviceUpdateManager", "Leaving connection open");
                } else {
                    AppLog.logDebug("DeviceUpdateManager", "Closing connection to device");
                    kmpManager.reset();
                }
            }

            // Clearing meterInUpdate under the same lock is what lets readerListener's onFrameSent start the
            // next pending meter. Until then every discovery frame returns early.
            synchronized (lock) {
                AppLog.logInfo("DeviceUpdateManager", " SYNCHRONIZED - NULLING METER BEING UPD.!");
                meterInUpdate = null;
            }
        }

        /**
         * Connects when the target has no details or the device is not available; otherwise it
         * asks the connected device for its radio state with command 45 and casts the reply.
         */
        ModuleTypeResponse openConnection() throws ConfigurationException {
            if (meterInUpdate.details == null || !kmpManager.isDeviceAvailable(KmpCommunicationDevice.createForDevice(meterInUpdate.details, meterInUpdate.firmwareVersion))) {
                AppLog.logInfo("DeviceUpdateManager", "Not connected to device, initiating connection");
                return connectMeter(meterInUpdate);
            } else {
                RequestBuilder requestBuilder = new RequestBuilder(new GetRadioStateRequest());
                requestBuilder.withDefaultMode();

                KmpLinkLayer request = requestBuilder.build();
                return (ModuleTypeResponse) kmpManager.sendCommand(45, request).command;
            }
        }

        /**
         * With details, opens a request to that address; with only a serial, opens a session and
         * stores the connection's address in details for later steps. Without a serial it throws
         * ConfigurationException, which the thread turns into UpdateFailed.
         */
        private ModuleTypeResponse connectMeter(UpdateTarget selectedMeter) throws ConfigurationException {
            AppLog.logInfo("DeviceUpdateManager", "Initializing connection to: " + (selectedMeter.details != null ? selectedMeter.details : selectedMeter.serialNumber));
            broadcastState(meterInUpdate, UpdateEvent.ConnectingToMeter);

            if (selectedMeter.details != null) {
                KmpCommunicationDevice device = KmpCommunicationDevice.createForDevice(selectedMeter.details, selectedMeter.firmwareVersion);

                return kmpManager.openRequestFor(300, device);
            } else {
                // connectMeter is only called with meterInUpdate, so checking meterInUpdate here
                // checks selectedMeter.
                if (meterInUpdate.serialNumber != null) {
                    KmpCommunicationDevice device = KmpCommunicationDevice.create(selectedMeter.serialNumber, selectedMeter.firmwareVersion);
                    ModuleTypeResponse response = kmpManager.openSessionFor(300, device);
                    // remember the address of the opened connection
                    meterInUpdate.details = kmpManager.getMeter();

                    return response;
                } else {
                    throw new ConfigurationException("No device provided, can not initiate connection");
                }
            }
        }
    }
}
