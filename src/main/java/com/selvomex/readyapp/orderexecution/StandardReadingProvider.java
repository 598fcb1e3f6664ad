/*
 * Takes radio frames from a reader device and turns those for meters of the current order, or from
 * a converter with a cached key, into pending meter readings for registered callbacks. onFrameSent
 * drives everything: it counts the frame, tells listeners data arrived, assembles it through
 * PacketAssembler, drops unwanted frames, picks a decryption key and parses. It then builds either
 * one reading or one reading per meter group. buildMeterReading filters records into register
 * values and may add a derived hour-counter register. Frame and error counters build up until
 * reset logs and clears them.
 */
package com.selvomex.readyapp.orderexecution;

import com.selvomex.androidutils.reader.ReaderDevice;
import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.AppConfig;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.db.model.RegisterValue;
import com.selvomex.readyapp.security.LoginManager;
import com.selvomex.readyapp.util.DateUtils;
import app.util.AppLog;
import mbus.usb.PacketAssembler;
import app.telegram.decode.WMBusFrame;
import app.telegram.decode.Telegram;
import app.telegram.decode.DeviceType;
import app.telegram.model.KmpPacket;
import app.devices.MeterModel;
import app.errors.DataException;
import app.errors.DeviceException;
import app.errors.DeviceTimeoutException;
import app.grouping.MeterGrouping;
import meter.decode.values.DataRecord;
import meter.base.ByteStringDecoder;
import f.b.b.match.ObisCodes;
import f.b.b.match.FixedValueMatcher;
import telegram.TelegramSnapshot;
import reader.protocol.command.FrameInfoResponse;

import java.math.BigDecimal;
import java.nio.BufferUnderflowException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

/**
 * Of the reader device callbacks, only onFrameSent does any work; the others are empty.
 */
public class StandardReadingProvider implements OrderReader {

    private static final String TAG = "StandardReadingProvider";

    /**
     * The same queue goes to PacketAssembler.parsePacket for every frame, so whatever parsePacket
     * leaves in it carries over to later frames.
     */
    private final Queue<FrameInfoResponse> pendingFrames = new LinkedList<>();
    /**
     * addListener keeps out null and duplicate callbacks, so each callback hears each event at
     * most once.
     */
    private List<MeterReadCallback> listeners = new ArrayList<>();

    /**
     * Counts every frame that reaches onFrameSent, failed ones included; both error counters are
     * logged as percentages of it.
     */
    private int frameCount = 0;
    /**
     * Incremented by the inner catch blocks of onFrameSent, that is, for failures after a frame
     * was assembled.
     */
    private int appLayerErrorCount = 0;
    /**
     * Incremented by the outer catch blocks: failures while counting, notifying or assembling, or
     * an exception thrown inside an inner catch block.
     */
    private int mbusErrorCount = 0;

    /**
     * Used by addListener and reset to register and unregister this provider as a connection
     * listener.
     */
    ReaderManager reader;
    /**
     * Queried only for the cached converter key lookup in onFrameSent.
     */
    MeterRepository keyProvider;
    /**
     * Queried for every record that survives the earlier filters in buildMeterReading.
     */
    LoginManager license;
    private OrderExecutionSession registry;

    /**
     * registry supplies the readable-meter lookup, the meter map and the order settings consulted
     * for each frame.
     */
    StandardReadingProvider(App app, OrderExecutionSession registry){
        app.getAppDatabase().inject(this);
        this.registry = registry;
    }

    /**
     * Runs for every received frame, before it is parsed, and calls onTelegramReceived on each listener.
     */
    private void notifyTelegramReceived() {
        for (MeterReadCallback l : listeners) {
            l.onTelegramReceived();
        }
    }

    /**
     * Percentages are truncated to integers: 200 frames with 3 MBus errors give 3/200*100 = 1.5,
     * logged as 1%. With no frames nothing is logged and no division runs. Any formatting or
     * logging failure is swallowed so the counters below are still zeroed.
     */
    private void logAndResetCounters() {
        try {
            if (frameCount > 0)
                AppLog.logDebug(TAG, String.format(Locale.getDefault(), "Total frames: %6d, MBus errors: %6d (%3d%%), AppLayer errors: %6d (%3d%%)",
                        frameCount,
                        mbusErrorCount, (int)(((float)mbusErrorCount / frameCount)*100f),
                        appLayerErrorCount, (int)(((float)appLayerErrorCount / frameCount)*100f)));
        } catch (Exception e) { }

        frameCount = 0;
        mbusErrorCount = 0;
        appLayerErrorCount = 0;
    }

    @Override
    public void reset() {
        // Unregisters from the reader before the counters for this run are logged and zeroed.
        reader.removeConnectionListener(this);
        logAndResetCounters();
    }

    @Override
    public void setCallback(MeterReadCallback callback) {
        // Removes the callback when it is present; null or unknown callbacks leave the list
        // unchanged.
        if (callback != null && listeners.contains(callback)) {
            listeners.remove(callback);
        }
    }

    public void addListener(MeterReadCallback callback) {
        // Registration with the reader happens on every call, even when the callback was null or
        // already listed.
        if (callback != null && !listeners.contains(callback)) {
            listeners.add(callback);
        }
        reader.addConnectionListener(this);
    }

    private void notifyOrderMeterFound(){
        for (MeterReadCallback l : listeners) {
            l.onOrderMeterFound();
        }
    }
    @Override
    public void onDeviceConnectionChanged(ReaderDevice device, boolean connected) { }

    @Override
    public void onDeviceFailed(ReaderDevice device) { }

    @Override
    public void onDeviceLost(ReaderDevice device) { }

    @Override
    public void onDeviceUpdated(ReaderDevice device) { }

    @Override
    public void onDeviceRetrying(ReaderDevice device) { }

    /**
     * No parsing happens here; all frame work is in onFrameSent.
     */
    @Override
    public void onFrameReceived(ReaderDevice device, byte[] packageBytes, KmpPacket snapshot) {
        // NO-OP
    }

    /**
     * No Exception leaves this method. Failures before a frame is assembled raise the MBus error
     * count, and failures after it raise the application-layer count; both log the packet bytes as
     * hex.
     */
    @Override
    public void onFrameSent(ReaderDevice device, byte[] packageBytes, TelegramSnapshot snapshot) {
        try {
            // Counted first, so frames that later fail or are skipped still count toward the
            // totals.
            frameCount++;

            // every time we notify we have new data
            notifyTelegramReceived();

            WMBusFrame frame = PacketAssembler.parsePacket(snapshot, pendingFrames);
            // Without an assembled frame there is nothing to decode; the frame stays counted but
            // neither error counter changes.
            if (frame == null) return;

            try {
                // Frames of this model are always dropped; the c2ReadingsEnabled check only adds a
                // trace line and never changes that.
                if (MeterModel.MTU.equals(frame.getMeterModel())) {
                    AppLog.logInfo(TAG, "MTU AMR reading not supported! Skipping frame from " + frame.getSerialNumber());
                    if (!registry.orderExecution.c2ReadingsEnabled) {
                        AppLog.logTrace(TAG, "C2 reader is not enabled!");
                    }
                    return;
                }

                // Writes device name, the checksum of a FrameInfoResponse snapshot as an integer
                // (else "NA"), and the packet hex, separated by semicolons.
                if (AppConfig.enableDiagnostics && device != null)
                {
                    String version = "NA";
                    if (snapshot instanceof FrameInfoResponse) {
                        FrameInfoResponse ft = (FrameInfoResponse) snapshot;
                        version = "" + (int)ft.checksum;
                    }

                    String packetStr = device.getName() + ";" + version + ";" + ByteStringDecoder.toHexString(packageBytes);
                    AppLog.logDebug("PACKET", packetStr);
                }

                // The serial number keys both the order meter lookup and the cached key lookup.
                String meterId = String.valueOf(frame.getSerialNumber());

                //fetch meter from orderData
                OrderMeter meter = registry.getReadableMeter(meterId);
                String cachedMbusKey = null; // decryption key for mbus package
                // A cached key is looked up only for meter-side radio converter frames whose
                // manufacturer code is "KAM". Its presence later selects the multi-meter path.
                if(frame.getDeviceType() == DeviceType.RadioConverterMeterSide && "KAM".equals(frame.getManufacturerCode())){
                    // lookup matching link key in repository: (meterId) => linkKeyHex
                    cachedMbusKey = keyProvider.getEncryptionKey(meterId);
                }

                if(meter != null){
                    // we found the meter in the current order
                    notifyOrderMeterFound();

                    // notifyOrderMeterFound has already fired at this point. Meters already read are
                    // still skipped before any decryption.
                    if(meter.status.readTime != null) {
                        // this orders meter is already read
                        return;
                    }
                }

                // Past this point there is either an unread order meter, with or without a cached
                // key, or a cached key with no order meter. An order meter already read has
                // returned above even when a cached key exists, so its telegram never reaches the
                // multi-meter path.
                if(meter == null && cachedMbusKey == null){
                    // This telegram has is not for our current order AND is not in the cache
                    // skip this frame;
                    return;
                }

                // Short-circuit: when cachedMbusKey is null, the check above guarantees meter is
                // non-null, so meter.hasValidEncryptionKey() and meter.getEncryptionKey() are safe.
                boolean shouldUseMeterSpecificKey = cachedMbusKey != null || meter.hasValidEncryptionKey();

                // Use the mbusKey from order OR from cache
                byte[] meterPublicKey = ByteStringDecoder.fromHexString(cachedMbusKey == null ? meter.getEncryptionKey() : cachedMbusKey);
                // Parses with null when there is neither a cached key nor a valid order key. The
                // hex key is still decoded before that choice is made.
                frame.parseFrame(shouldUseMeterSpecificKey ? meterPublicKey : null);

                // Telegram contains the application layer
                Telegram telegram = frame.getTelegram();

                // Writes local time, epoch milliseconds, meter id, whole-frame hex and
                // application-layer hex as one comma-separated line.
                if (AppConfig.showAdvancedOptions && telegram != null)
                {
                    Date date = new Date(System.currentTimeMillis());
                    String dateString = DateUtils.formatTimestamp(date);

                    String rawBytesHex = ByteStringDecoder.toHexString(frame.getRawBytes());
                    String driverHex = ByteStringDecoder.toHexString(telegram.rawBytes);

                    String stamp = dateString + "," + date.getTime() + "," + meterId + "," + rawBytesHex + "," + driverHex;
                    AppLog.logDebug("DECRYPTED-APPL", stamp);
                }

                // Runs before the null-telegram check, so frames without an application layer
                // still reach PacketAssembler.handlePacket.
                PacketAssembler.handlePacket(frame);

                if (telegram == null) {
                    AppLog.logVerbose(TAG, "No application layer found in package: " + meterId);
                    return;
                }

                // Only read meter when we received the compact frame (if supported)
                if (!frame.isSecured() && frame.isUnencrypted()) {
                    // Readings continue only when the frame is secured or not unencrypted.
                    // Otherwise listeners hear onFullFrameWaiting and nothing is published.
                    AppLog.logInfo(TAG, String.format("Full frame (%1s) received from meter, waiting for compact frame before reading can be persisted: %2s",
                            frame.getClass(), meterId));

                    notifyFullFrameWaiting();
                    return;
                }

                // A cached key means the telegram may carry records for several meters. They are
                // grouped and published one reading per matching meter, with meterId passed as
                // radioConverterCode and the manufacturer code as mbusKey.
                if (cachedMbusKey != null){
                    // handle a all readings from telegram
                    publishReadings(meterId, frame.getManufacturerCode(), telegram);
                }
                else{

                    // handle a single reading from telegram
                    PendingMeterReading reading = buildMeterReading(frame, meter, telegram.records);
                    // buildMeterReading returns null only for a null record list, and
                    // publishReading ignores null, so such a telegram publishes nothing.
                    publishReading(reading);
                }
            } catch (DeviceTimeoutException crcE) {
                // Exceptions thrown by listeners during publishReading also land in these inner
                // blocks and count as application-layer errors.
                appLayerErrorCount++;
                AppLog.logTrace(TAG, "Invalid MBus CRC(1): " + ByteStringDecoder.toHexString(packageBytes));
            } catch (DeviceException e) {
                appLayerErrorCount++;
                AppLog.logTrace(TAG, "Error parsing MBus frame(1): " + e + " : " + ByteStringDecoder.toHexString(packageBytes));
            } catch (DataException de) {
                appLayerErrorCount++;
                AppLog.logWarn(TAG, "MBus frame not supported: " + de + " : " + ByteStringDecoder.toHexString(packageBytes));
            } catch (Exception e) {
                appLayerErrorCount++;
                AppLog.logError(TAG, "Error decrypting and persisting data: "  + ByteStringDecoder.toHexString(packageBytes), e);
            }
        } catch (DeviceTimeoutException crcE) {
            // Also reached by exceptions thrown by listeners' onTelegramReceived, which therefore
            // count as MBus errors.
            mbusErrorCount++;
            AppLog.logWarn(TAG, "Invalid MBus CRC(2): " + ByteStringDecoder.toHexString(packageBytes));
        } catch (DeviceException e) {
            mbusErrorCount++;
            AppLog.logTrace(TAG, "Error parsing MBus frame(MBusException): "  + e.getMessage() + " : " + ByteStringDecoder.toHexString(packageBytes));
        } catch (BufferUnderflowException e) {
            mbusErrorCount++;
            AppLog.logTrace(TAG, "Error parsing MBus frame (BufferUnderflow): "  + e.getMessage() + " : " + ByteStringDecoder.toHexString(packageBytes));
        } catch (Exception t) {
            mbusErrorCount++;
            AppLog.logError(TAG, "Error parsing RF telegram: "  + t + " : " + ByteStringDecoder.toHexString(packageBytes), t);
        }
    }

    /**
     * Publishes one reading for each record group whose id is an order meter with no read time
     * yet. Groups for unknown or already read meters are dropped without a log. The ids come from
     * the grouping, not from the frame serial number.
     */
    private void publishReadings(String radioConverterCode, String mbusKey, Telegram telegram) {
        Map<String, MeterGrouping.MeterGroup> groups = MeterGrouping.groupByMeter(telegram.records);

        for(Map.Entry<String,MeterGrouping.MeterGroup> entry : groups.entrySet()) {
            String id = entry.getKey();
            MeterGrouping.MeterGroup group = entry.getValue();
            // Looked up directly in the meter map, unlike the frame's own serial, which goes
            // through getReadableMeter.
            OrderMeter meter = registry.meters.get(id);
            if(meter != null && meter.status.readTime == null){
                // only publish reading for meters that needs a reading.
                publishReading(buildEntryReading(radioConverterCode, mbusKey, group, meter));
            }
        }
    }

    /**
     * Builds the reading without a frame, so model and manufacturer start as null; fields are then
     * overwritten from the group and the caller's values. statusText gets the converter id and
     * detail the manufacturer code, and label is cleared. Setting timeMinutes to -1 here leaves
     * the register list already built unchanged.
     */
    private PendingMeterReading buildEntryReading(String radioConverterCode, String mbusKey, MeterGrouping.MeterGroup group, OrderMeter meter) {
        PendingMeterReading reading = buildMeterReading(null, meter, group.meters);
        if(reading != null ){
            reading.timeMinutes = -1;
            reading.telegram = group.deviceType;
            reading.source = group.meterModel;
            reading.label = null;
            reading.statusText = radioConverterCode;
            reading.detail = mbusKey;
        }
        return reading;
    }

    private void notifyFullFrameWaiting(){
        for (MeterReadCallback listener : listeners) {
            listener.onFullFrameWaiting();
        }
    }

    /**
     * Returns null only for a null record list. An empty list gives a reading whose only possible
     * register is the derived hour counter.
     */
    private PendingMeterReading buildMeterReading(WMBusFrame frame, OrderMeter meter, List<DataRecord> records){

        if(records == null) return null;

        // One timestamp serves the reading and every register in it, so all registers of a reading
        // share the same readTime.
        Date nowTimestamp = new Date();



        //store meter values from telegram
        PendingMeterReading pending = new PendingMeterReading(meter,
                frame != null ? frame.getMeterModel() : null,
                frame != null ? frame.getManufacturerCode() : null,
                new ArrayList<RegisterValue>(),
                nowTimestamp);

        if(frame != null) {
            // The frame time is kept in timeMinutes and later emitted as the hour-counter
            // register unless it is -1. For example, time 42 gives value 42, originValue "42"
            // and unit "h".
            pending.timeMinutes = frame.getTimeMinutes();
            pending.telegram = frame.getDeviceType();
        }
        List<RegisterValue> readValues = new ArrayList<>();
        // Codes accepted so far. For records with codes A, B, A, only the first A and the B become
        // registers. The hour-counter check below also reads this list.
        List<String> iterationCodes = new ArrayList<>();

        for (DataRecord dataRecord : records) {
            // Skipped records do not reserve their code, because codes are added only after every
            // filter passes. A later valid record with the same code is therefore still taken.
            if (dataRecord.value == null) continue;

            String code = dataRecord.value.valueText;

            if(code == null){
                // avoid blank obis codes!
                continue;
            }

            if (dataRecord.value.invalid) {
                AppLog.logVerbose("OrderExecutionManager", "Invalid register value. Meter: " + pending.getMeterId() + ", OBIS: " + dataRecord.value.valueText + ", Value: " + dataRecord.value.value);
                continue;
            }

            if (iterationCodes.contains(code)) {
                // no identical obis codes in filtered result
                AppLog.logVerbose("OrderExecutionManager", "Duplicate OBIS code in datarecords from meter. Meter: " + pending.getMeterId() + ", OBIS: " + dataRecord.value.valueText);
                continue;
            }

            if (license.isHeatCoolingEnabled() && (dataRecord.value.valueText.startsWith("5.") || dataRecord.value.valueText.startsWith("6."))) {
                // heat/cooling registers depend on the license
                AppLog.logVerbose("OrderExecutionManager", "Heat register is not allowed with current license. Meter: " + pending.getMeterId() + ", OBIS: " + dataRecord.value.valueText);
                continue;
            }

            if (license.isWaterReadingEnabled() && (dataRecord.value.valueText.startsWith("8.") || dataRecord.value.valueText.startsWith("9."))) {
                // water registers depend on the license
                AppLog.logVerbose("OrderExecutionManager", "Water register is not allowed with current license. Meter: " + pending.getMeterId() + ", OBIS: " + dataRecord.value.valueText);
                continue;
            }

            iterationCodes.add(dataRecord.value.valueText);
            RegisterValue registerValue = new RegisterValue();
            registerValue.obisCode = dataRecord.value.valueText;

            registerValue.unit = dataRecord.value.label;
            registerValue.value = dataRecord.value.value;

            registerValue.originUnit = dataRecord.value.description;

            // originFloatValue is written only when present, and originScale and originValue only
            // together when text is present; otherwise RegisterValue keeps its own values.
            if (dataRecord.value.floatValue != null) {
                registerValue.originFloatValue = dataRecord.value.floatValue;
            }

            if (dataRecord.value.text != null) {
                registerValue.originScale = dataRecord.value.scale;
                registerValue.originValue = dataRecord.value.text;
            }

           registerValue.readTime = DateUtils.formatTimestamp(nowTimestamp);


            registerValue.meterOrderStatus = pending.getStatus();
            readValues.add(registerValue);
        }

        //Add pending register value for hour count
        String hourCounterCode = ((FixedValueMatcher) ObisCodes.HourCounter).getValue();

        // Only add register value for a internal counter if we have actual counter!
        if (!iterationCodes.contains(hourCounterCode) && pending.timeMinutes != -1) {
            // A record that already carried the hour-counter code takes precedence, and a
            // timeMinutes of -1 means no counter. So this derived register appears at most once,
            // and only when neither holds.
            iterationCodes.add(hourCounterCode);

            RegisterValue registerValue1 = new RegisterValue();
            registerValue1.obisCode = hourCounterCode;
            registerValue1.unit = "h";
            registerValue1.value = new BigDecimal(pending.timeMinutes);

            registerValue1.originValue = Integer.toString(pending.timeMinutes);
            registerValue1.originScale = 0;
            registerValue1.originUnit = "h";

            registerValue1.meterOrderStatus = pending.getStatus();
            registerValue1.readTime = DateUtils.formatTimestamp(nowTimestamp);

            readValues.add(registerValue1);
        }

        // Replaces the empty list given to the constructor with the filtered values.
        pending.registerValues = readValues;
        return pending;
    }

    private void publishReading(PendingMeterReading pending) {

        // A null here comes from buildMeterReading on a null record list and reaches no listener.
        if(pending == null) return;

        AppLog.logDebug(TAG, "Meter read " + "Standard reading - " + pending.getMeterId());

        // Every listener receives the same PendingMeterReading instance. A copy is walked: the
        // last reading of an order stops it, which unregisters the listeners.
        for (MeterReadCallback listener : new ArrayList<>(listeners)) {

            listener.onReadingReady(pending);
        }
    }

    @Override
    public String getStatusText() {
        // This provider has no status text to report.
        return null;
    }
}
