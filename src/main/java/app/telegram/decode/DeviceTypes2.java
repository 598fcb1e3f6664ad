/*
 * Resolves a meter model in one of two ways: from a version byte plus a device-type byte, or from
 * a one- or two-byte signature. typeOf picks a static lookup table by device type, then passes the
 * hit through toMulticalVariant. typeOfSignature instead tests a fixed chain of byte patterns. The
 * tables are filled once in the static initializer and only read afterwards. A missing entry gives
 * null from typeOf, whereas typeOfSignature falls back to MeterModel.Unknown.
 */
package app.telegram.decode;

import app.devices.MeterModel;
import java.util.HashMap;

public class DeviceTypes2 {
    /**
     * Each table maps a version byte to a model for one family of device types, and typeOf
     * consults only the table its case selects.
     */
    private static HashMap<Byte, MeterModel> multicalTypes = new HashMap(); // Codes up to 47
    private static HashMap<Byte, MeterModel> multicalHighTypes = new HashMap(); // Codes 48 and above
    private static HashMap<Byte, MeterModel> pressureTypes = new HashMap();
    private static HashMap<Byte, MeterModel> repeaterTypes = new HashMap();
    private static HashMap<Byte, MeterModel> radioTypes = new HashMap();
    private static HashMap<Byte, MeterModel> electricityTypes = new HashMap();
    private static HashMap<Byte, MeterModel> roomSensorTypes = new HashMap();
    private static HashMap<Byte, MeterModel> valveTypes = new HashMap();


    static
    {
        // Assigning each code through this byte variable makes the key a boxed Byte. The
        // Byte-keyed put needs that type, and get(version) with a byte argument then finds the
        // entry.
        byte index;
        multicalTypes.put((index = 0x01), MeterModel.Unknown);
        multicalTypes.put((index = 0x02), MeterModel.Multical401);
        multicalTypes.put((index = 0x03), MeterModel.K350);
        multicalTypes.put((index = 0x04), MeterModel.K351);
        multicalTypes.put((index = 0x05), MeterModel.Multical601);
        multicalTypes.put((index = 0x06), MeterModel.Multical601);
        multicalTypes.put((index = 0x07), MeterModel.Multical601);
        multicalTypes.put((index = 0x08), MeterModel.Multical601);
        multicalTypes.put((index = 0x09), MeterModel.Multical401);
        multicalTypes.put((index = 0x0a), MeterModel.Multical601);
        multicalTypes.put((index = 0x0b), MeterModel.Multical402);
        multicalTypes.put((index = 0x0c), MeterModel.Unknown);
        multicalTypes.put((index = 0x0d), MeterModel.Multical402);
        multicalTypes.put((index = 0x0e), MeterModel.Multical601);
        multicalTypes.put((index = 0x0f), MeterModel.Unknown);
        multicalTypes.put((index = 0x10), MeterModel.Unknown);
        multicalTypes.put((index = 0x11), MeterModel.Unknown);
        multicalTypes.put((index = 0x12), MeterModel.Unknown);
        multicalTypes.put((index = 0x13), MeterModel.Multical402);
        multicalTypes.put((index = 0x14), MeterModel.Unknown);
        multicalTypes.put((index = 0x15), MeterModel.Multical66);
        multicalTypes.put((index = 0x16), MeterModel.Multical402);
        multicalTypes.put((index = 0x17), MeterModel.Multical21);
        multicalTypes.put((index = 0x18), MeterModel.Unknown);
        multicalTypes.put((index = 0x19), MeterModel.Multical402);
        multicalTypes.put((index = 0x1a), MeterModel.Multical601);
        multicalTypes.put((index = 0x1b), MeterModel.Multical21);
        multicalTypes.put((index = 0x1c), MeterModel.Multical602);
        multicalTypes.put((index = 0x1d), MeterModel.FlowIQ3100);
        multicalTypes.put((index = 0x1e), MeterModel.FlowIQ2100);
        multicalTypes.put((index = 0x1f), MeterModel.FlowIQ2102);
        // Codes 0x20 to 0x2f are in neither table, and 0x3c is absent here, so those versions
        // resolve to null.
        multicalHighTypes.put((index = 0x30), MeterModel.Multical302);
        multicalHighTypes.put((index = 0x31), MeterModel.FlowIQ3100);
        multicalHighTypes.put((index = 0x32), MeterModel.Multical801);
        multicalHighTypes.put((index = 0x33), MeterModel.Multical62);
        multicalHighTypes.put((index = 0x34), MeterModel.Multical403);
        multicalHighTypes.put((index = 0x35), MeterModel.Multical603);
        multicalHighTypes.put((index = 0x36), MeterModel.FlowIQ22xx);
        multicalHighTypes.put((index = 0x37), MeterModel.FlowIQ32xx);
        multicalHighTypes.put((index = 0x38), MeterModel.FlowIQ2200);
        multicalHighTypes.put((index = 0x39), MeterModel.Multical803);
        multicalHighTypes.put((index = 0x3a), MeterModel.KWM2210);
        multicalHighTypes.put((index = 0x3b), MeterModel.KWM2170);
        multicalHighTypes.put((index = 0x3d), MeterModel.Multical603M);
        multicalHighTypes.put((index = 0x3e), MeterModel.Multical803M);
        multicalHighTypes.put((index = 0x3f), MeterModel.KWMx220);
        multicalHighTypes.put((index = 0x40), MeterModel.Multical303);
        multicalHighTypes.put((index = 0x41), MeterModel.FlowIQGateway);
        multicalHighTypes.put((index = 0x42), MeterModel.KWMx230);

        pressureTypes.put((index = 0x01), MeterModel.SelvomexPressureMeter);

        repeaterTypes.put((index = 0x01), MeterModel.Repeater5);
        repeaterTypes.put((index = 0x02), MeterModel.Repeater5);
        repeaterTypes.put((index = 0x03), MeterModel.Repeater5);
        repeaterTypes.put((index = 0x04), MeterModel.Repeater5);
        repeaterTypes.put((index = 0x20), MeterModel.Repeater100);
        repeaterTypes.put((index = 0x21), MeterModel.Repeater100);
        repeaterTypes.put((index = 0x22), MeterModel.Repeater100);


        radioTypes.put((index = 0x01), MeterModel.SelvomexGateway);
        radioTypes.put((index = 0x02), MeterModel.MTU);

        electricityTypes.put((index = 0x30), MeterModel.OMNIPOWER);

        // The cast is needed because 0x99 lies outside the byte range; the stored key is the
        // negative byte -103, which matches a version byte read as 0x99.
        roomSensorTypes.put((index = (byte) 0x99), MeterModel.RoomSensor);

        valveTypes.put((index = 0x01), MeterModel.SelvomexValve);
    }

    /**
     * Changes only one model constant, and only for ColdWaterMeter or WarmWaterMeter; every other
     * input, null included, is returned as given.
     */
    public static MeterModel toMulticalVariant(MeterModel meterModel, DeviceType deviceType) {
        if (meterModel == MeterModel.Multical601 &&
                (deviceType == DeviceType.ColdWaterMeter || deviceType == DeviceType.WarmWaterMeter))
            return MeterModel.Multical61;
        return meterModel;
    }

    /**
     * frameType is turned into a DeviceType first, and that choice alone decides which table is
     * used; device types without a case leave the result null.
     */
    public static MeterModel typeOf(byte version, byte frameType) {
        MeterModel result = null;

        DeviceType deviceType = DeviceType.fromCode(frameType);
        switch (deviceType) {
            case HeatMeter:
            case ColdWaterMeter:
            case WaterMeter:
            case HeatMeterInlet:
            case CoolingMeterInlet:
            case WarmWaterMeter:
            case CoolingMeterOutlet:
            case CombinedHeatCoolingMeter:
                // Because byte is signed, versions 0x80 to 0xFF are negative and also take the low
                // table. No negative key exists there, so they give null. Version 0x35, by
                // contrast, goes to the high table.
                result = version <= 0x2f ? multicalTypes.get(version) : multicalHighTypes.get(version);
                result = toMulticalVariant(result, deviceType);
                break;

            case ElectricityMeter:
                result = electricityTypes.get(version);
                break;
            case PressureMeter:
                result = pressureTypes.get(version);
                break;
            case RoomSensor:
                result = roomSensorTypes.get(version);
                break;
            case BidirectionalRepeater:
            case UnidirectionalRepeater:
                result = repeaterTypes.get(version);
                break;
            case RadioConverterMeterSide:
                result = radioTypes.get(version);
                break;
            case ValveGasOrWater:
                result = valveTypes.get(version);
                break;
        }

         return result;
    }

    /**
     * Branches are tried top to bottom and the first match wins, so reordering them changes
     * results. An empty array fails on signature[0] with ArrayIndexOutOfBoundsException.
     */
    public static MeterModel typeOfSignature(byte[] sign) {
        byte[] signature = sign;
        // Only a one-byte array is padded, so {0xFF} is tested as {0xFF, 0x00}; longer arrays are
        // used as given, and only their first two bytes are inspected.
        if (signature.length == 1) {
            signature = new byte[2];
            signature[0] = sign[0];
            signature[1] = 0;
        }


        if (signature[0] == (byte) 0xFF && signature[1] == (byte) 0x00) {
            return MeterModel.MulticalIII;
        } else if (signature[0] == (byte) 0x13 && signature[1] > (byte) 0x16 && signature[1] < (byte) 0x19) {
            return MeterModel.Multical62;
        } else if ((signature[0] == (byte) 0xFE && signature[1] == (byte) 0x00) || ((signature[0] & 0xF0) == 0xE0 && signature[1] == (byte) 0xFE)) {
            return MeterModel.Multical66;
        } else if (signature[0] == (byte) 0x01 && signature[1] == (byte) 0x00) {
            return MeterModel.MulticalCompact;
        } else if (signature[0] == (byte) 0x01 && signature[1] == (byte) 0x41) {
            return MeterModel.Multical401;
        } else if ((signature[0] == (byte) 0x07 && signature[1] == (byte) 0x28) ||
                (signature[0] == (byte) 0x07 && signature[1] == (byte) 0x32) ||
                (signature[0] == (byte) 0x07 && signature[1] == (byte) 0x3C) ||
                (signature[0] == (byte) 0x07 && signature[1] == (byte) 0x46) ||
                (signature[0] == (byte) 0x07 && signature[1] == (byte) 0x50) ||
                (signature[0] == (byte) 0x07 && signature[1] == (byte) 0x5A)) {
            return MeterModel.Multical601Plus;
        } else if ((signature[0] == (byte) 0x07) ||
                ((signature[0] & 0xF0) == 0xE0 && signature[1] == (byte) 0x07) ||
                (signature[0] == (byte) 0x15) ||
                ((signature[0] & 0xF0) == 0xE0 && signature[1] == (byte) 0x15)) {
            return MeterModel.Multical601;
        } else if ((signature[0] == (byte) 0x13 && signature[1] > (byte) 0x10 && signature[1] < (byte) 0x17) || ((signature[0] & 0xF0) == 0xE0 && signature[1] == (byte) 0x13)) {


            return MeterModel.Multical602;
        } else if (signature[0] == (byte) 0x10 || ((signature[0] & 0xF0) == 0xE0 && signature[1] == (byte) 0x10)) {
            return MeterModel.Multical801;
        } else if (signature[0] == (byte) 0x11 || ((signature[0] & 0xF0) == 0xE0 && signature[1] == (byte) 0x11)) {
            return MeterModel.Multical402;
        } else if (signature[0] == (byte) 0x13 && signature[1] > (byte) 0x20 && signature[1] < (byte) 0x29) {
            return MeterModel.SVMS6;
        } else if (signature[0] == (byte) 0x30) {
            return MeterModel.Multical302;
        } else if (signature[0] == (byte) 0x34) {
            return MeterModel.SelvomexPressureMeter;
        } else if (signature[0] == (byte) 0x1A) {
            return MeterModel.Multical601;
        } else if ((signature[0] == (byte) 0x17 || signature[0] == (byte) 0x1B)) {
            return MeterModel.Multical21;
        } else if (signature[0] == (byte) 0x13 && (signature[1] == (byte) 0x17 || signature[1] == (byte) 0x18)) {
            return MeterModel.Multical62;
        } else if (signature[0] == (byte) 0x1C) {
            return MeterModel.Multical602;
        } else if (signature[0] == (byte) 0x1D) {
            return MeterModel.FlowIQ3100;
        } else if (signature[0] == (byte) 0x1E) {
            return MeterModel.FlowIQ2100;
        } else if (signature[0] == (byte) 0x1F) {
            return MeterModel.FlowIQ2102;
        } else {
            return MeterModel.Unknown;
        }
    }
}
