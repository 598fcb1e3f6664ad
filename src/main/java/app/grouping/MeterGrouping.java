/*
 * Splits a flat list of decoded data records into one group per meter, keyed first by each
 * record's offset and finally by serial number. A first pass puts records into buckets by offset.
 * For each offset it records the device type and model parsed from a combined-type record, and the
 * serial number from a fabrication-number record. A second pass keeps only offsets that produced
 * both a serial number and a device type. For each kept record it resets the offset to 0 and fills
 * in the description text through the mode C decoder. Records are changed in place.
 */
package app.grouping;

import app.energy.units.DataDecoder;
import app.energy.units.DecoderSelector;
import app.devices.MeterModel;
import f.b.b.match.CodeKey;
import f.b.b.match.FixedValueMatcher;
import f.b.b.match.ObisCodes;
import app.telegram.decode.DeviceType;
import meter.decode.values.DataRecord;
import meter.decode.values.DataValue;
import meter.decode.values.TextValue;
import meter.decode.values.Unit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeterGrouping {

    /**
     * Holds one meter's records together with the device type and model found for them. The list
     * is the bucket built during grouping, not a copy.
     */
    public static class MeterGroup {
        public final List<DataRecord> meters;
        public final DeviceType deviceType;
        public final MeterModel meterModel;

        public MeterGroup(String fabNo, List<DataRecord> meters, DeviceType deviceType, MeterModel model) {
            this.meters = meters;
            this.deviceType = deviceType;
            this.meterModel = model;
        }
    }

    /**
     * An empty input list gives an empty map. If two offsets carry the same serial number, the one
     * reached later in HashMap iteration replaces the other, so which group remains is not fixed.
     */
    public static Map<String,MeterGroup> groupByMeter(List<DataRecord> records) {
        final DataDecoder decoder = DecoderSelector.getModeCDecoder();

        Map<Integer, List<DataRecord>> meterMap = new HashMap<>();
        Map<Integer, String> serialNumbers = new HashMap<>();
        Map<Integer, DeviceType> deviceTypes = new HashMap<>();
        Map<Integer, MeterModel> meterModels = new HashMap<>();

        for(DataRecord rec : records) {
            // Records sharing an offset are treated as one meter, and each bucket keeps the input
            // order.
            List<DataRecord> list = meterMap.get(rec.offset);
            if(list == null) {
                list = new ArrayList<>();
                meterMap.put(rec.offset, list);
            }

            Unit unit = rec.value.unit;
            // A combined-type record sets both device type and model from the same text, and a
            // later one at the same offset overwrites both.
            if(unit == Unit.CombinedType) {
                deviceTypes.put(rec.offset, parseDeviceType(rec.value.text));
                meterModels.put(rec.offset, parseModel(rec.value.text));
            }
            else if(unit == Unit.FabricationNo) {
                // Requires fabrication-number values to be TextValue instances, otherwise the cast
                // throws ClassCastException.
                serialNumbers.put(rec.offset, ((TextValue)rec.value).text2);
            }

            list.add(rec);
        }

        Map<String, MeterGroup> result = new HashMap<>();

        for(Map.Entry<Integer, List<DataRecord>> entry : meterMap.entrySet()) {
            String serialNumber = serialNumbers.get(entry.getKey());
            DeviceType deviceType = deviceTypes.get(entry.getKey());
            MeterModel deviceModel = meterModels.get(entry.getKey());

            // An offset without both a serial number and a device type is dropped together with
            // all of its records.
            if (serialNumber != null && deviceType != null) {
                for (DataRecord rec : entry.getValue()) {
                    // After this reset the records no longer show which offset they were grouped
                    // from.
                    rec.offset = 0;

                    DataValue value = rec.value;
                    Unit unit = value.unit;

                    // On-time records get the fixed hour-counter description. Every other unit is
                    // looked up by unit, status, data length and count for the meter's device
                    // type.
                    if (unit == Unit.OnTime) {
                        value.valueText = ((FixedValueMatcher) ObisCodes.HourCounter).getValue();
                    } else {
                        CodeKey key = new CodeKey(unit, rec.status, rec.dataLength, rec.count, 0);
                        value.valueText = decoder.getDescription(key, deviceType);
                    }
                }

                result.put(serialNumber, new MeterGroup(serialNumber, entry.getValue(), deviceType, deviceModel));
            }
        }

        return result;
    }

    /**
     * "0" gives MAG8000 and "1" gives MAG8000CT. Any other text, including empty, gives Unknown,
     * and null throws NullPointerException.
     */
    public static MeterModel parseModel(String s) {
        if (s.equals("0"))
            return MeterModel.MAG8000;
        if (s.equals("1"))
            return MeterModel.MAG8000CT;
        return MeterModel.Unknown;
    }

    /**
     * Both "0" and "1" give ColdWaterMeter, and any other text gives UnknownDeviceType. That value
     * is still non-null, so the group passes the grouping check.
     */
    public static DeviceType parseDeviceType(String s) {
        if (s.equals("0"))
            return DeviceType.ColdWaterMeter;
        if (s.equals("1"))
            return DeviceType.ColdWaterMeter;
        return DeviceType.UnknownDeviceType;
    }
}
