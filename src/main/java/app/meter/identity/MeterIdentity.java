/*
 * Turns the two type bytes of a module type response into a meter model and device type pair. Each
 * byte is decoded to a string on its own, the two strings are joined major first, and the joined
 * key is looked up in one string switch that assigns both public fields together. The only way in
 * is the static factory, which hides the throwing constructor. The factory turns any failure,
 * whether from decoding, a null response or a key with no case, into a null result. Callers
 * therefore get either an instance whose two fields were both set by the switch, or null.
 */
package app.meter.identity;

import app.devices.MeterModel;
import app.module.ModuleTypeResponse;
import app.telegram.decode.DeviceType;
import meter.base.ByteStringDecoder;

/**
 * Holds the outcome of one lookup. Instances exist only after resolve has matched a key, because
 * every branch of the switch assigns both fields and the only other path throws.
 */
public class MeterIdentity {
    /**
     * Assigned in resolve in the same branch as model. The field is public and not final, so code
     * holding an instance can still overwrite it after creation.
     */
    public DeviceType meterType;
    /**
     * Always paired with meterType by the same case branch. Several keys can lead to the same
     * model with different device types.
     */
    public MeterModel model;

    /**
     * Private so that instances only come from create. Any exception from decoding or from resolve
     * leaves this constructor, and the factory absorbs it.
     */
    private MeterIdentity(ModuleTypeResponse res) throws Exception {
        // Each byte is wrapped in a one-element array and decoded on its own. The two results are
        // only joined inside resolve, so the key is major text followed by minor text.
        String major = ByteStringDecoder.decode(new byte[]{res.moduleTypeMajor});
        String minor = ByteStringDecoder.decode(new byte[]{res.moduleTypeMinor});
        // Must be the last step, because it is what fills both fields. If it throws, the
        // half-built instance is dropped and never reaches a caller.
        resolve(major,minor);
    }

    /**
     * Returns null instead of throwing, so every caller must check the result before reading model
     * or meterType. A null res also ends up as null: reading its bytes throws a
     * NullPointerException inside the constructor, and the catch below takes it like any other
     * exception.
     */
    public static MeterIdentity create(ModuleTypeResponse res){
        try {
            return new MeterIdentity(res);
        }
        catch(Exception e){
            // The cause is discarded, so an unknown code and a decoding failure look the same to
            // the caller.
            return null;
        }
    }

    // Maps the main type and sub type codes to the meter model and device type.
    private void resolve(String major, String minor) throws Exception{
        // Keys are compared with String.equals, so a match must be exact and is case-sensitive.
        // Labels with letters, such as 120B, are written in uppercase and match only uppercase
        // decoder output. For example, major "12" and minor "01" give "1201", which selects
        // Multical21 with ColdWaterMeter. Java rejects duplicate case labels at compile time, so
        // each key can belong to only one branch.
        switch(major+minor){
            // Grouped labels fall through to one shared assignment. Here the two major codes 12
            // and 29, each with sub type 01, give the same model and type.
            case "1201":
            case "2901":
                model = MeterModel.Multical21;
                meterType = DeviceType.ColdWaterMeter;
                break;
            case "2902":
            case "1202":
                model = MeterModel.Multical21;
                meterType = DeviceType.HotWaterMeter;
                break;
            case "2903":
            case "1203":
            // 120B joins 1203 and 2903, so one model and type pair can be reached from several
            // keys. Adding a label to an existing group is enough to map a new key to that pair.
            case "120B":
                model = MeterModel.FlowIQ3100;
                meterType = DeviceType.ColdWaterMeter;
                break;
            case "2904":
            case "1204":
            case "120C":
                model = MeterModel.FlowIQ3100;
                meterType = DeviceType.HotWaterMeter;
                break;
            case "1205":
                model = MeterModel.FlowIQ2100;
                meterType = DeviceType.ColdWaterMeter;
                break;
            case "1206":
                model = MeterModel.FlowIQ2100;
                meterType = DeviceType.HotWaterMeter;
                break;
            case "1207":
                model = MeterModel.FlowIQ2102;
                meterType = DeviceType.ColdWaterMeter;
                break;
            case "1208":
                model = MeterModel.FlowIQ2102;
                meterType = DeviceType.HotWaterMeter;
                break;
            case "1209":
            case "120A":
                model = MeterModel.FlowIQ2100;
                meterType = DeviceType.HotWaterMeter;
                break;
            case "1701":
                model = MeterModel.FlowIQ2100;
                meterType = DeviceType.ColdWaterMeter;
                break;
            case "1702":
                model = MeterModel.FlowIQ2100;
                meterType = DeviceType.HotWaterMeter;
                break;
            case "1703":
                model = MeterModel.FlowIQ3100;
                meterType = DeviceType.ColdWaterMeter;
                break;
            case "1704":
                model = MeterModel.FlowIQ3100;
                meterType = DeviceType.HotWaterMeter;
                break;
            case "2001":
                model = MeterModel.FlowIQ2100;
                meterType = DeviceType.ColdWaterMeter;
                break;
            case "2002":
                model = MeterModel.FlowIQ2100;
                meterType = DeviceType.HotWaterMeter;
                break;
            case "2003":
                model = MeterModel.FlowIQ3100;
                meterType = DeviceType.ColdWaterMeter;
                break;
            case "2004":
                model = MeterModel.FlowIQ3100;
                meterType = DeviceType.HotWaterMeter;
                break;
            case "2201":
                model = MeterModel.Multical21;
                meterType = DeviceType.ColdWaterMeter;
                break;
            case "2202":
                model = MeterModel.Multical21;
                meterType = DeviceType.HotWaterMeter;
                break;
            case "2203":
                model = MeterModel.FlowIQ3100;
                meterType = DeviceType.ColdWaterMeter;
                break;
            case "2204":
                model = MeterModel.FlowIQ3100;
                meterType = DeviceType.HotWaterMeter;
                break;
            case "2601":
                model = MeterModel.FlowIQ2200;
                meterType = DeviceType.ColdWaterMeter;
                break;
            case "2602":
                model = MeterModel.FlowIQ2200;
                meterType = DeviceType.HotWaterMeter;
                break;
            case "2603":
                model = MeterModel.KWM2170;
                meterType = DeviceType.ColdWaterMeter;
                break;
            case "2604":
                model = MeterModel.KWM2170;
                meterType = DeviceType.HotWaterMeter;
                break;
            case "2605":
                model = MeterModel.KWM2210;
                meterType = DeviceType.ColdWaterMeter;
                break;
            case "2606":
                model = MeterModel.KWM2210;
                meterType = DeviceType.HotWaterMeter;
                break;
            // Label order inside a group does not matter, because only the joined key is compared.
            // 2703 and 2701 both reach KWMx220 with ColdWaterMeter.
            case "2703":
            case "2701":
                model = MeterModel.KWMx220;
                meterType = DeviceType.ColdWaterMeter;
                break;
            case "2702":
            case "2704":
                model = MeterModel.KWMx220;
                meterType = DeviceType.HotWaterMeter;
                break;
            // Under major 00, these eight sub types all map to Multical601 as a combined heat and
            // cooling meter. The cases 0028, 0032, 0046 and 0050 below give the same model other
            // device types.
            case "0001":
            case "0005":
            case "0006":
            case "005A":
            case "0004":
            case "0007":
            case "0008":
            case "003C":
                model = MeterModel.Multical601;
                meterType = DeviceType.CombinedHeatCoolingMeter;
                break;
            case "0028":
                model = MeterModel.Multical601;
                meterType = DeviceType.HeatMeter;
                break;
            case "0032":
                model = MeterModel.Multical601;
                meterType = DeviceType.CoolingMeterInlet;
                break;
            case "0046":
                model = MeterModel.Multical601;
                meterType = DeviceType.HotWaterMeter;
                break;
            case "0050":
                model = MeterModel.Multical601;
                meterType = DeviceType.ColdWaterMeter;
                break;
            case "1001":
            case "1002":
                model = MeterModel.Multical801;
                meterType = DeviceType.CombinedHeatCoolingMeter;
                break;
            case "1101":
            case "1102":
            case "1103":
            case "1163":
                model = MeterModel.Multical402;
                meterType = DeviceType.CombinedHeatCoolingMeter;
                break;
            case "1104":
                model = MeterModel.Multical402;
                meterType = DeviceType.ColdWaterMeter;
                break;
            case "1105":
                model = MeterModel.Multical402;
                meterType = DeviceType.HotWaterMeter;
                break;
            case "1311":
                model = MeterModel.Multical602;
                meterType = DeviceType.HeatMeter;
                break;
            case "1312":
            case "1316":
                model = MeterModel.Multical602;
                meterType = DeviceType.CombinedHeatCoolingMeter;
                break;
            case "1313":
                model = MeterModel.Multical602;
                meterType = DeviceType.CoolingMeterInlet;
                break;
            case "1314":
                model = MeterModel.Multical602;
                meterType = DeviceType.ColdWaterMeter;
                break;
            case "1315":
                model = MeterModel.Multical602;
                meterType = DeviceType.HotWaterMeter;
                break;
            case "1317":
                model = MeterModel.Multical62;
                meterType = DeviceType.ColdWaterMeter;
                break;
            case "1318":
                model = MeterModel.Multical62;
                meterType = DeviceType.HotWaterMeter;
                break;
            case "1801":
                model = MeterModel.Multical302;
                meterType = DeviceType.HeatMeter;
                break;
            case "1802":
                model = MeterModel.Multical302;
                meterType = DeviceType.CombinedHeatCoolingMeter;
                break;
            case "1803":
                model = MeterModel.Multical302;
                meterType = DeviceType.CoolingMeterInlet;
                break;
            // A key ending in 00 gets no special handling. 8B00 is matched as a whole like any
            // other key and yields RadioConverterMeterSide rather than a water or heat meter type.
            case "8B00":
                model = MeterModel.SelvomexGateway;
                meterType = DeviceType.RadioConverterMeterSide;
                break;
            case "D300":
                model = MeterModel.MAG8000;
                meterType = DeviceType.ColdWaterMeter;
                break;
            case "D301":
                model = MeterModel.MAG8000CT;
                meterType = DeviceType.ColdWaterMeter;
                break;
            case "1A01":
                model = MeterModel.Multical403;
                meterType = DeviceType.HeatMeter;
                break;
            case "1A02":
                model = MeterModel.Multical403;
                meterType = DeviceType.CombinedHeatCoolingMeter;
                break;
            case "1A03":
                model = MeterModel.Multical403;
                meterType = DeviceType.CoolingMeterInlet;
                break;
            case "1A04":
                model = MeterModel.Multical403;
                meterType = DeviceType.ColdWaterMeter;
                break;
            case "1A05":
                model = MeterModel.Multical403;
                meterType = DeviceType.HotWaterMeter;
                break;
            // Unlike the other water meter branches, these four keys give the general WaterMeter
            // type, not a hot or cold one.
            case "2501":
            case "2502":
                model = MeterModel.FlowIQ22xx;
                meterType = DeviceType.WaterMeter;
                break;
            case "2503":
            case "2504":
                model = MeterModel.FlowIQ32xx;
                meterType = DeviceType.WaterMeter;
                break;
            case "1B01":
                model = MeterModel.Multical603;
                meterType = DeviceType.HeatMeter;
                break;
            case "1B02":
                model = MeterModel.Multical603;
                meterType = DeviceType.CombinedHeatCoolingMeter;
                break;
            case "1B03":
                model = MeterModel.Multical603;
                meterType = DeviceType.CoolingMeterInlet;
                break;
            case "1B04":
                model = MeterModel.Multical603;
                meterType = DeviceType.ColdWaterMeter;
                break;
            case "1B05":
                model = MeterModel.Multical603;
                meterType = DeviceType.HotWaterMeter;
                break;
            case "1C01":
                model = MeterModel.Multical803;
                meterType = DeviceType.HeatMeter;
                break;
            case "1C02":
                model = MeterModel.Multical803;
                meterType = DeviceType.CombinedHeatCoolingMeter;
                break;
            case "1C03":
                model = MeterModel.Multical803;
                meterType = DeviceType.CoolingMeterInlet;
                break;
            case "1C04":
                model = MeterModel.Multical803;
                meterType = DeviceType.ColdWaterMeter;
                break;
            case "1C05":
                model = MeterModel.Multical803;
                meterType = DeviceType.HotWaterMeter;
                break;
            case "1D01":
                model = MeterModel.Multical603M;
                meterType = DeviceType.HeatMeter;
                break;
            case "1D02":
                model = MeterModel.Multical603M;
                meterType = DeviceType.CombinedHeatCoolingMeter;
                break;
            case "1D03":
                model = MeterModel.Multical603M;
                meterType = DeviceType.CoolingMeterInlet;
                break;
            case "1D04":
                model = MeterModel.Multical603M;
                meterType = DeviceType.ColdWaterMeter;
                break;
            case "1D05":
                model = MeterModel.Multical603M;
                meterType = DeviceType.HotWaterMeter;
                break;
            case "1E01":
                model = MeterModel.Multical803M;
                meterType = DeviceType.HeatMeter;
                break;
            case "1E02":
                model = MeterModel.Multical803M;
                meterType = DeviceType.CombinedHeatCoolingMeter;
                break;
            case "1E03":
                model = MeterModel.Multical803M;
                meterType = DeviceType.CoolingMeterInlet;
                break;
            case "1E04":
                model = MeterModel.Multical803M;
                meterType = DeviceType.ColdWaterMeter;
                break;
            case "1E05":
                model = MeterModel.Multical803M;
                meterType = DeviceType.HotWaterMeter;
                break;
            case "1F01":
                model = MeterModel.Multical303;
                meterType = DeviceType.HeatMeter;
                break;
            case "1F02":
                model = MeterModel.Multical303;
                meterType = DeviceType.CombinedHeatCoolingMeter;
                break;
            case "1F03":
                model = MeterModel.Multical303;
                meterType = DeviceType.CoolingMeterInlet;
                break;
            // KWMx230 shares major 27 with KWMx220 above, but uses sub types 09 to 0C. Each model
            // still has two keys for cold water and two for hot water.
            case "2709":
            case "270B":
                model = MeterModel.KWMx230;
                meterType = DeviceType.ColdWaterMeter;
                break;
            case "270A":
            case "270C":
                model = MeterModel.KWMx230;
                meterType = DeviceType.HotWaterMeter;
                break;
            case "8B01":
                model = MeterModel.MTU;
                meterType = DeviceType.RadioConverterMeterSide;
                break;
            // Under major 2A, only sub types 04 and 05 are matched, giving cold and hot water for
            // FlowIQGateway. Any other 2A key falls through to the default.
            case "2A04":
                model = MeterModel.FlowIQGateway;
                meterType = DeviceType.ColdWaterMeter;
                break;
            case "2A05":
                model = MeterModel.FlowIQGateway;
                meterType = DeviceType.HotWaterMeter;
                break;
            // Any key not listed ends here, including one built from unexpected decoder output.
            // The exception never escapes create, which turns it into null, so a new code is only
            // recognised once it is added as a case label above.
            default:
                throw new Exception("Unknown MainType/SubType combination");
        }
    }
}
