/*
 * Turns a decoded wireless M-Bus frame into a device-address model object whose concrete class
 * depends on the frame's device type. decodeFrame dispatches on the type, and each builder first
 * copies the fields shared by all devices through populateCommonFields. Some builders then read
 * the frame's telegram records and copy unit-specific values into the result. hasKey and
 * getTelegram are called on the frame as needed and can throw, so decoding a frame may fail part
 * way through.
 */
package app.telegram.decode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import meter.base.ByteArrays;
import meter.base.ByteConverter;
import app.util.AppLog;
import app.errors.DataException;
import app.errors.DeviceException;
import app.meter.reader.model.DeviceAddress;
import app.meter.reader.model.ExtendedRecord;
import app.meter.reader.model.MeterReading;
import app.meter.reader.model.NamedReading;
import app.meter.reader.model.RecordEntry;
import app.meter.reader.model.RecordGroup;
import app.meter.reader.model.RecordSlots;
import meter.decode.values.DataRecord;
import meter.decode.values.DataValue;
import meter.decode.values.MultiValue;
import meter.decode.values.NumberValue;
import meter.decode.values.RawValue;
import meter.decode.values.TextValue;
import meter.decode.values.Unit;

public final class DeviceResponseDecoder {

    /**
     * Switching on a null device type throws NullPointerException. Every type not listed below
     * falls through to buildDefaultDevice.
     */
    public static DeviceAddress decodeFrame(final WMBusFrame frame) throws DeviceException, DataException,
            IllegalAccessException, InstantiationException {

        // Each case returns straight away, so no case falls into the next; the chosen builder
        // fixes the runtime class of the result.
        switch (frame.getDeviceType()) {

            case CommunicationController:
                return buildCommunicationController(frame);

            // Both reserved system component codes are built the same way, as a RecordGroup.
            case SystemDevice0x38:
            case SystemDevice0x39:
                return buildSystemDevice(frame);

            case UnidirectionalRepeater:
                return buildUnidirectionalRepeater(frame);

            case RadioConverterMeterSide:
                return buildRadioConverterMeter(frame);

            case SystemDevice0x3A:
                // Callers must handle a null result for this device type.
                return null;

            default:
                return buildDefaultDevice(frame);
        }
    }


    private static RecordGroup buildSystemDevice(final WMBusFrame frame) {

        RecordGroup output = new RecordGroup();
        // Only the common fields come from the frame; the group's records list is not filled from
        // the telegram.
        populateCommonFields(output, frame);

        RecordEntry mr = new RecordEntry();
        MeterReading meter = new MeterReading();
        if (meter.label != null && meter.label.length() > 0) {
            mr.owner = meter;
            output.records.add(mr);
        }

        return output;

    }

    private static MeterReading buildDefaultDevice(final WMBusFrame frame) {

        MeterReading output = new MeterReading();
        populateCommonFields(output, frame);

        // The meter model prefers the one in the decoded telegram and falls back to the model
        // looked up while decoding the header.
        output.value = frame.getMeterModel();
        // AbstractTelegram.isEncrypted is true only when an extension header exists and its
        // session flag bit is set.
        output.valid = frame.isEncrypted();
        return output;
    }


    /**
     * A communication controller carries only the common fields.
     */
    private static RecordSlots buildCommunicationController(final WMBusFrame frame) {
        RecordSlots output = new RecordSlots();
        populateCommonFields(output, frame);

        return output;
    }

    /**
     * Records are scanned only when hasKey() is false. A DeviceException thrown by hasKey()
     * itself propagates; one thrown while reading the telegram is only logged, and the partly
     * filled result is still returned.
     */
    private static NamedReading buildRadioConverterMeter(final WMBusFrame frame)
            throws DeviceException, DataException, IllegalAccessException, InstantiationException {

        if (frame == null) {
            throw new IllegalArgumentException("Missing mBusFrame");
        }

        NamedReading output = new NamedReading();
        populateCommonFields(output, frame);

        output.value = frame.getMeterModel();

        // Only look at the records when the frame needs no key
        if (frame.hasKey() == false) {

            try {
                Telegram t = frame.getTelegram();
                if (t != null && t.records != null) {
                    for (DataRecord rec : t.records) {
                        // Each matching record overwrites output.text, so the last EncodedOutputID
                        // record wins. The cast assumes that unit always carries a TextValue, and
                        // a ClassCastException is not caught by the handler below.
                        if (rec.value != null && rec.value.unit == Unit.EncodedOutputID) {
                            TextValue tv = (TextValue) rec.value;
                            output.text = tv.text2;
                        }
                    }
                }
            } catch (DeviceException ex) {
                AppLog.logErrorWithThrowable("DeviceResponseDecoder",
                        "Failed to decode ApplicationLayer on RadioConverterMeterSide frame!", ex);
            }
        }

        return output;
    }

    /**
     * The repeater list creates the slot entries, and the time and RF level records then fill
     * those entries by position. If either of those records comes before RepeaterList, slotList is
     * still empty and it sets nothing.
     */
    private static ExtendedRecord buildUnidirectionalRepeater(final WMBusFrame frame)
            throws DeviceException, DataException, IllegalAccessException, InstantiationException {

        ExtendedRecord output = new ExtendedRecord();
        populateCommonFields(output, frame);

        DataValue v;

        final Telegram t = frame.getTelegram();
        if (t != null && t.records != null) {
            // active is true only when a telegram with a records list exists; otherwise the else
            // branch sets it to false and slotList is left untouched.
            output.active = true;
            output.slotList = new ArrayList<>();
            for (DataRecord r : t.records) {

                v = r.value;
                // Records without a value or unit carry nothing to map and are skipped.
                if (v == null || v.unit == null) {
                    continue;
                }

                switch (v.unit) {

                    case InstallationText:
                        byte[] installationTextBytes = ((RawValue) r.value).rawBytes;
                        // The bytes are decoded with the platform default charset.
                        output.label2 = new String(installationTextBytes);
                        break;

                    case NetworkId:
                        byte[] networkBytes = ((RawValue) r.value).rawBytes;
                        // A value shorter than two bytes leaves index at its previous value.
                        if (networkBytes == null || networkBytes.length < 2) {
                            break;
                        }
                        // NetworkId is LSB then MSB
                        output.index =
                                (networkBytes[1] & 0xFF) << 8 |
                                (networkBytes[0] & 0xFF);
                        // Example: bytes {0x34, 0x12} give (0x12 << 8) | 0x34 = 0x1234 = 4660.
                        break;

                    case RepeaterList:
                        MultiValue mv = (MultiValue) r.value;
                        for (DataValue v2 : mv.values) {
                            RawValue rv = (RawValue) v2;
                            // Each entry needs 8 bytes: bytes 0 to 3 are the serial, 4 and 5 the
                            // code, 6 is read but not stored, and 7 is the minor version. Shorter
                            // entries are dropped, so later positional records line up only with
                            // the entries kept.
                            if (rv.rawBytes == null || rv.rawBytes.length < 8) {
                                continue;
                            }

                            RecordEntry recordEntry = new RecordEntry();
                            MeterReading meter = new MeterReading();

                            meter.serialBytes = ByteArrays.copyRange(rv.rawBytes, 0, 4);
                            meter.codeBytes = ByteArrays.copyRange(rv.rawBytes, 4, 2);
                            // Read but not stored
                            byte skippedByte = rv.rawBytes[6];
                            meter.versionMinor = rv.rawBytes[7];
                            // The label is the decimal value of the serial bytes read as BCD,
                            // matching how the telegram serial number is read.
                            meter.label = String.valueOf(MeterUtils.readBcdValue(meter.serialBytes, 0));

                            recordEntry.owner = meter;
                            output.slotList.add(recordEntry);
                        }
                        break;

                    case RepeaterListCapacity:
                        // The list capacity is stored as an int in kind.
                        output.kind = v.value.intValue();
                        break;

                    case RepeaterStatus:
                        byte[] statusBytes = ((RawValue) r.value).rawBytes;
                        if (statusBytes != null && statusBytes.length > 0) {
                            // Only the first status byte is kept; an empty or missing array leaves
                            // flags2 unchanged.
                            output.flags2 = statusBytes[0];
                        }
                        break;

                    case TimeSinceLastReceivedFrame:
                        mv = (MultiValue) r.value;
                        int j = 0;

                        for (DataValue v1 : mv.values) {
                            // Values are paired with slots by index, and any values beyond the
                            // number of slots are ignored.
                            if (j >= output.slotList.size()) {
                                break;
                            }
                            NumberValue nv = (NumberValue) v1;
                            int elapsedSeconds = nv.value.intValue();
                            Calendar cal = Calendar.getInstance(Locale.getDefault());
                            // The stored counter is an epoch-millisecond timestamp of the last
                            // frame: now minus the elapsed value. The value is in minutes when the
                            // label is "minutes" and in seconds otherwise, so 5 labelled "minutes"
                            // gives now minus 5 minutes.
                            cal.add(nv.label.equals("minutes") ? Calendar.MINUTE : Calendar.SECOND, -elapsedSeconds);
                            output.slotList.get(j).counter = cal.getTimeInMillis();
                            AppLog.logDebug("TimeSinceLastFrame", "(" + j + ") seconds: " + output.slotList.get(j).counter);

                            j += 1;
                        }
                        break;

                    case RfLevelLastReceivedFrame:
                        mv = (MultiValue) r.value;
                        int i = 0;

                        for (DataValue v1 : mv.values) {
                            // The same positional pairing as the time records: the i-th RF level
                            // goes to the i-th slot.
                            if (i >= output.slotList.size()) {
                                break;
                            }
                            RawValue rv = (RawValue) v1;
                            if (rv.rawBytes != null && rv.rawBytes.length > 0) {
                                // The first raw byte, logged as the RSSI, is stored in the slot's
                                // channel field.
                                output.slotList.get(i).channel = rv.rawBytes[0];
                                AppLog.logDebug("RfLevelLastReceivedFrame", "(" + i + ") Rssi: " + rv.rawBytes[0]);
                            }

                            i += 1;
                        }
                        break;
                }
            }
        } else {
            // Without records the output keeps only the common fields and is marked inactive.
            output.active = false;
        }

        return output;
    }

    /**
     * Copies the details shared by all devices from the WMBusFrame
     * @param rg DeviceAddress whose fields (label, serial number, etc.) are to be populated
     * @param frame WMBusFrame from which the data are extracted
     */
    private static boolean populateCommonFields(final DeviceAddress rg,
                                                final WMBusFrame frame) {

        // Always returns true. codeBytes receives getManufacturerBytes(), which AbstractTelegram returns as
        // the manufacturer bytes. versionMajor and flags both get the version byte, and
        // versionMinor gets getDeviceTypeByte(), which AbstractTelegram returns as the device type byte.
        rg.label = String.valueOf(frame.getSerialNumber());
        // The serial number is narrowed from long to int before it is encoded as BCD, while label
        // keeps its full decimal string.
        rg.serialBytes = ByteConverter.intToBcd((int) frame.getSerialNumber());
        rg.codeBytes = frame.getManufacturerBytes();
        rg.versionMajor = frame.getVersion();
        rg.versionMinor = frame.getDeviceTypeByte();
        rg.flags = frame.getVersion();
        return true;
    }
}
