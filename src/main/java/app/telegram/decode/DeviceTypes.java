/*
 * Maps manufacturer and identification data to MeterModel constants, and constants to display
 * names. The lookup methods first check the manufacturer through ManufacturerCheck and leave the
 * actual mapping to DeviceTypes2, while getDeviceTypeName is a self-contained switch that needs no
 * other class.
 */
package app.telegram.decode;

import app.devices.MeterModel;

public class DeviceTypes {

    /**
     * Returns the signature match from DeviceTypes2 only when the manufacturer code is known; any
     * other code gives Unknown without looking at id.
     */
    public static MeterModel parseDeviceType(byte[] id, short manufacturerId) {
        if (ManufacturerCheck.isKnownCode(manufacturerId)) {
            return DeviceTypes2.typeOfSignature(id);
        } else {
            return MeterModel.Unknown;
        }
    }

    /**
     * Delegates entirely to DeviceTypes2, combining the already parsed model with the DeviceType
     * reported by the frame.
     */
    public static MeterModel resolveDeviceType(MeterModel deviceType, DeviceType multicalModel) {
        return DeviceTypes2.toMulticalVariant(deviceType, multicalModel);
    }
    
    /**
     * Never returns null: an unrecognised manufacturer name and a version and type pair that
     * DeviceTypes2 has no entry for both end as Unknown.
     */
    public static MeterModel lookupDeviceType(String manufacturer,
                                              byte versionId, 
                                              byte deviceTypeId)
    {
        // null here marks either failure, so the single check below covers both paths.
        MeterModel deviceType = ManufacturerCheck.isKnownManufacturer(manufacturer)
                ? DeviceTypes2.typeOf(versionId, deviceTypeId)
                : null;
        return deviceType != null
                ? deviceType
                : MeterModel.Unknown;
    }
    
    /**
     * Device name from device model
     */
    public static String getDeviceTypeName(MeterModel deviceType)
    {
        // Switching on a null model throws NullPointerException; every constant without a case,
        // Unknown included, falls to the default branch and yields "Unknown".
        switch(deviceType)
        {
            // The four constants 2100 to 2103 fall through to one shared family name, so the name
            // does not tell them apart.
            case FlowIQ2100:
            case FlowIQ2101:
            case FlowIQ2102:
            case FlowIQ2103:
                return "flowIQ 21xx";
            case FlowIQ3100:
                return "flowIQ 31xx";
            case Multical21:
                return "MULTICAL 21";
            case Multical302:
                return "MULTICAL 302";
            case Multical303:
                return "MULTICAL 303";
            case Multical401:
                return "MULTICAL 401";
            case Multical402:
                return "MULTICAL 402";
            case Multical403:
                return "MULTICAL 403";
            case Multical603:
                return "MULTICAL 603";
            case Multical803:
                return "MULTICAL 803";
            case Multical603M:
                return "MULTICAL 603M";
            case Multical803M:
                return "MULTICAL 803M";
            case FlowIQ2200:
                return "flowIQ 2200";
            case FlowIQ22xx:
                return "flowIQ 22xx";
            case FlowIQ32xx:
                return "flowIQ 32xx";
            case Multical41:
                return "MULTICAL 41";
            case Multical42:
                return "MULTICAL 42";
            case Multical601:
                return "MULTICAL 601";
            case Multical601Plus:
                return "MULTICAL 601+";
            case Multical602:
                return "MULTICAL 602";
            case Multical61:
                return "MULTICAL 61";
            case Multical62:
                return "MULTICAL 62";
            case Multical66:
                return "MULTICAL 66";
            case Multical801:
                return "MULTICAL 801";
            case MulticalCompact:
                return "MULTICAL COMPACT";
            case MulticalIII:
                return "MULTICAL III";
            case K350:
                return "K350";
            case K351:
                return "K351";
            case OMNIPOWER:
                return "OMNIPOWER";
            case KWM2170:
                return "KWM2170";
            case KWM2210:
                return "KWM2210";
            case KWMx220:
                return "KWMx220";
            case KWMx230:
                return "KWMx230";
            case FlowIQGateway:
                return "flowIQ Gateway";
            case SVMS6:
                return "SVM S6";
            case MAG8000:
                return "MAG 8000";
            case MAG8000CT:
                return "MAG 8000 CT";
            case SelvomexPressureMeter:
                return "Acme PressureSensor";
            case SelvomexGateway:
                return "READy Gateway";
            case RoomSensor:
                return "RoomSensor";
            case SelvomexValve:
                return "Acme Valve";
            case MTU:
                return "MTU";
            // Text returned here is not always accepted back by MeterModelParser.parseModel; for
            // example "MTU" lowercases to "mtu", which that parser does not list, so it comes back
            // as Unknown.
            default:
                return "Unknown";
        }
    }    
}
