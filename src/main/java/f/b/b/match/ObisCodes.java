package f.b.b.match;

import app.telegram.decode.DeviceType;
import app.telegram.decode.MeterCategory;

/**
 * Table of six-group code patterns used to recognise meter values. A "%s" in the first group is a
 * placeholder that formatForMeter fills per device type. Patterns without it are fixed codes. Each
 * ValueMapping template pairs a pattern with a MeterCategory, so one matcher can hold one mapping
 * per category, as Volume1 does for Water, Energy and Other.
 */
public final class ObisCodes {

    /**
     * Static fields initialise in textual order, so every template must stay above the first
     * matcher that uses it. Moved below that matcher, it would still be null when the matcher is
     * built. This one is the Water mapping of Volume1.
     */
    private static final ValueMapping WaterVolumeTemplate = new ValueMapping(MeterCategory.Water, "%s.1.1.0.0.255");
    /**
     * Water mapping of Flow1, paired with EnergyFlowTemplate.
     */
    private static final ValueMapping WaterFlowTemplate = new ValueMapping(MeterCategory.Water, "%s.1.2.0.0.255");
    /**
     * Temperature1 uses this as its Water-category mapping, next to EnergyTemp1Template.
     */
    private static final ValueMapping WaterVolume3Template = new ValueMapping(MeterCategory.Water, "%s.1.3.0.0.255");
    /**
     * Water mapping of LoggedVolume1. It differs from WaterVolumeTemplate only in the fourth group
     * (1 instead of 0).
     */
    private static final ValueMapping WaterVolumeLoggedTemplate = new ValueMapping(MeterCategory.Water, "%s.1.1.1.0.255");
    /**
     * Used by TempMediaMinLogged, whose Energy mapping is Temp1MinLoggedTemplate.
     */
    private static final ValueMapping WaterTempMediaTemplate = new ValueMapping(MeterCategory.Water, "%s.1.3.4.0.255");
    /**
     * Used by TempMediaMaxLogged together with Temp1MaxLoggedTemplate.
     */
    private static final ValueMapping WaterTempMediaMaxTemplate = new ValueMapping(MeterCategory.Water, "%s.1.3.5.0.255");
    /**
     * Only mapping of TempMediaAvgLogged.
     */
    private static final ValueMapping WaterTempAvgTemplate = new ValueMapping(MeterCategory.Water, "%s.1.3.1.0.255");

    /**
     * Same pattern as EnergyTemp3Template; only the MeterCategory tells the two apart. Changing
     * the category or pattern of either changes whether they can be distinguished. Used by
     * InstantAmbientTemperature.
     */
    private static final ValueMapping WaterAmbientTempTemplate = new ValueMapping(MeterCategory.Water, "%s.1.128.0.0.255");
    /**
     * Fourth group 4 for minimum and 5 for maximum follows the same convention as the temperature
     * extremes below.
     */
    private static final ValueMapping WaterAmbientTempMinTemplate = new ValueMapping(MeterCategory.Water, "%s.1.128.4.0.255");
    private static final ValueMapping WaterAmbientTempMaxTemplate = new ValueMapping(MeterCategory.Water, "%s.1.128.5.0.255");
    /**
     * Ends in 131 rather than 255. The last group is part of the pattern, so this is a different
     * code from WaterAmbientAvgTemplate's "%s.1.128.1.0.255".
     */
    private static final ValueMapping WaterAmbientAvgMonthTemplate = new ValueMapping(MeterCategory.Water, "%s.1.128.1.0.131");

    // Ambient min/max mappings on the 130 variant; constructed but not kept
    static {
        new ValueMapping(MeterCategory.Water, "%s.1.128.4.0.130");
        new ValueMapping(MeterCategory.Water, "%s.1.128.5.0.130");
    }

    /**
     * Used by TempAmbientAvgLogged. See WaterAmbientAvgMonthTemplate for the variant ending in
     * 131.
     */
    private static final ValueMapping WaterAmbientAvgTemplate = new ValueMapping(MeterCategory.Water, "%s.1.128.1.0.255");

    /**
     * Fifth group 100 separates this daily volume from WaterVolumeLoggedTemplate, which is
     * otherwise identical.
     */
    private static final ValueMapping WaterVolumeDailyTemplate = new ValueMapping(MeterCategory.Water, "%s.1.1.1.100.255");

    /**
     * Energy mapping of Volume1, despite the name. Volume2 uses EnergyHeatTemplate2 as its only
     * mapping.
     */
    private static final ValueMapping EnergyHeatTemplate1 = new ValueMapping(MeterCategory.Energy, "%s.1.4.0.0.255");
    private static final ValueMapping EnergyHeatTemplate2 = new ValueMapping(MeterCategory.Energy, "%s.1.6.0.0.255");
    /**
     * Energy mapping of Flow1, paired with WaterFlowTemplate.
     */
    private static final ValueMapping EnergyFlowTemplate = new ValueMapping(MeterCategory.Energy, "%s.1.9.0.0.255");
    /**
     * Every ExtraDigit code in this class ends in 254 where its plain counterpart ends in 255.
     * Example: Energy1 "6.1.1.0.0.255" and Energy1ExtraDigit "6.1.1.0.0.254".
     */
    private static final ValueMapping EnergyHeatExtraDigitTemplate = new ValueMapping(MeterCategory.Energy, "%s.1.4.0.0.254");
    /**
     * Mass registers 1 to 4 use third groups 5, 7, 170 and 171. The Logged variants below keep
     * these and set the fourth group to 1.
     */
    private static final ValueMapping EnergyMass1Template = new ValueMapping(MeterCategory.Energy, "%s.1.5.0.0.255");
    private static final ValueMapping EnergyMass2Template = new ValueMapping(MeterCategory.Energy, "%s.1.7.0.0.255");
    private static final ValueMapping EnergyMass3Template = new ValueMapping(MeterCategory.Energy, "%s.1.170.0.0.255");
    private static final ValueMapping EnergyMass4Template = new ValueMapping(MeterCategory.Energy, "%s.1.171.0.0.255");
    private static final ValueMapping EnergyMass1LoggedTemplate = new ValueMapping(MeterCategory.Energy, "%s.1.5.1.0.255");
    private static final ValueMapping EnergyMass2LoggedTemplate = new ValueMapping(MeterCategory.Energy, "%s.1.7.1.0.255");
    private static final ValueMapping EnergyMass3LoggedTemplate = new ValueMapping(MeterCategory.Energy, "%s.1.170.1.0.255");
    private static final ValueMapping EnergyMass4LoggedTemplate = new ValueMapping(MeterCategory.Energy, "%s.1.171.1.0.255");
    /**
     * Energy mapping of Temperature1; WaterVolume3Template is its Water mapping.
     */
    private static final ValueMapping EnergyTemp1Template = new ValueMapping(MeterCategory.Energy, "%s.1.10.0.0.255");
    private static final ValueMapping EnergyTemp2Template = new ValueMapping(MeterCategory.Energy, "%s.1.11.0.0.255");
    /**
     * Same pattern as WaterAmbientTempTemplate, separated only by MeterCategory.
     */
    private static final ValueMapping EnergyTemp3Template = new ValueMapping(MeterCategory.Energy, "%s.1.128.0.0.255");
    private static final ValueMapping EnergyTemp4Template = new ValueMapping(MeterCategory.Energy, "%s.1.129.0.0.255");
    /**
     * Only mapping of TemperatureDifference1.
     */
    private static final ValueMapping EnergyTempDiffTemplate = new ValueMapping(MeterCategory.Energy, "%s.1.12.0.0.255");

    /**
     * All temperature extremes share fifth group 199, and the fourth group selects the value. 5/4
     * are max/min, 150/140 logged max/min, 151/141 date of max/min, and 152/142 date of logged
     * max/min.
     */
    private static final ValueMapping Temp1MaxTemplate = new ValueMapping(MeterCategory.Energy, "%s.1.10.5.199.255");
    private static final ValueMapping Temp1MinTemplate = new ValueMapping(MeterCategory.Energy, "%s.1.10.4.199.255");
    private static final ValueMapping Temp2MaxTemplate = new ValueMapping(MeterCategory.Energy, "%s.1.11.5.199.255");
    private static final ValueMapping Temp2MinTemplate = new ValueMapping(MeterCategory.Energy, "%s.1.11.4.199.255");

    /**
     * Also the Energy mapping of TempMediaMaxLogged, so editing it changes two matchers.
     */
    private static final ValueMapping Temp1MaxLoggedTemplate = new ValueMapping(MeterCategory.Energy, "%s.1.10.150.199.255");
    /**
     * Also the Energy mapping of TempMediaMinLogged, so editing it changes two matchers.
     */
    private static final ValueMapping Temp1MinLoggedTemplate = new ValueMapping(MeterCategory.Energy, "%s.1.10.140.199.255");
    private static final ValueMapping Temp2MaxLoggedTemplate = new ValueMapping(MeterCategory.Energy, "%s.1.11.150.199.255");
    private static final ValueMapping Temp2MinLoggedTemplate = new ValueMapping(MeterCategory.Energy, "%s.1.11.140.199.255");

    private static final ValueMapping Temp1MaxDateTemplate = new ValueMapping(MeterCategory.Energy, "%s.1.10.151.199.255");
    private static final ValueMapping Temp1MinDateTemplate = new ValueMapping(MeterCategory.Energy, "%s.1.10.141.199.255");
    private static final ValueMapping Temp2MaxDateTemplate = new ValueMapping(MeterCategory.Energy, "%s.1.11.151.199.255");
    private static final ValueMapping Temp2MinDateTemplate = new ValueMapping(MeterCategory.Energy, "%s.1.11.141.199.255");

    private static final ValueMapping Temp1MaxDateLoggedTemplate = new ValueMapping(MeterCategory.Energy, "%s.1.10.152.199.255");
    private static final ValueMapping Temp1MinDateLoggedTemplate = new ValueMapping(MeterCategory.Energy, "%s.1.10.142.199.255");
    private static final ValueMapping Temp2MaxDateLoggedTemplate = new ValueMapping(MeterCategory.Energy, "%s.1.11.152.199.255");
    private static final ValueMapping Temp2MinDateLoggedTemplate = new ValueMapping(MeterCategory.Energy, "%s.1.11.142.199.255");

    /**
     * Energy8 to Energy11 take their only mapping from these templates. The Logged variants of 8
     * and 9 set the fourth group to 1.
     */
    private static final ValueMapping Energy8Template = new ValueMapping(MeterCategory.Energy, "%s.1.141.0.0.255");
    private static final ValueMapping Energy9Template = new ValueMapping(MeterCategory.Energy, "%s.1.143.0.0.255");
    private static final ValueMapping Energy10Template = new ValueMapping(MeterCategory.Energy, "%s.1.166.0.0.255");

    private static final ValueMapping Energy11Template = new ValueMapping(MeterCategory.Energy, "%s.1.167.0.0.255");
    /**
     * PeakPowerYear and PeakPower differ from Power1Template only in the fourth group (3 and 5
     * instead of 0). MaxPower1Date shares "%s.1.8.5" and differs only by fifth group 11.
     */
    private static final ValueMapping PeakPowerYearTemplate = new ValueMapping(MeterCategory.Energy, "%s.1.8.3.0.255");
    private static final ValueMapping PeakPowerTemplate = new ValueMapping(MeterCategory.Energy, "%s.1.8.5.0.255");
    /**
     * Tariff2 to Tariff4 use third groups 133, 134 and 160. LoggedTariff4 reuses 160 with fifth
     * group 1.
     */
    private static final ValueMapping Tariff2Template = new ValueMapping(MeterCategory.Energy, "%s.1.133.0.0.255");
    private static final ValueMapping Tariff3Template = new ValueMapping(MeterCategory.Energy, "%s.1.134.0.0.255");
    private static final ValueMapping Tariff4Template = new ValueMapping(MeterCategory.Energy, "%s.1.160.0.0.255");
    private static final ValueMapping Power1Template = new ValueMapping(MeterCategory.Energy, "%s.1.8.0.0.255");
    /**
     * The only pattern here with 2 in the second group. Every other template has 1, or 0 for the
     * Abstract ones.
     */
    private static final ValueMapping Power2Template = new ValueMapping(MeterCategory.Energy, "%s.2.8.0.0.255");
    /**
     * Energy mapping of LoggedVolume1. LoggedVolume1ExtraTemplate feeds LoggedVolume1Direct, which
     * is registered under the same name "LoggedVolume1".
     */
    private static final ValueMapping LoggedVolume1Template = new ValueMapping(MeterCategory.Energy, "%s.1.4.1.0.255");
    private static final ValueMapping LoggedVolume1ExtraTemplate = new ValueMapping(MeterCategory.Energy, "%s.1.6.1.0.255");
    private static final ValueMapping LoggedEnergy6Template = new ValueMapping(MeterCategory.Energy, "%s.1.139.1.0.255");
    private static final ValueMapping LoggedEnergy8Template = new ValueMapping(MeterCategory.Energy, "%s.1.141.1.0.255");
    private static final ValueMapping LoggedEnergy9Template = new ValueMapping(MeterCategory.Energy, "%s.1.143.1.0.255");

    /**
     * Logged counterpart of EnergyHeatExtraDigitTemplate: fourth group 1, last group 254.
     */
    private static final ValueMapping LoggedVolume1ExtraDigitTemplate = new ValueMapping(MeterCategory.Energy, "%s.1.4.1.0.254");
    private static final ValueMapping Temp5ReferenceTemplate = new ValueMapping(MeterCategory.Energy, "%s.1.165.0.0.255");
    /**
     * Discount and surcharge differ in the fourth group (20 and 22), and the Logged pair sets the
     * fifth group to 1. InfoCodesWaterInfoBits uses the same third group 163 with fourth group 0.
     */
    private static final ValueMapping HeatMinusDiscountTemplate = new ValueMapping(MeterCategory.Energy, "%s.1.163.20.0.255");
    private static final ValueMapping HeatPlusSurchargeTemplate = new ValueMapping(MeterCategory.Energy, "%s.1.163.22.0.255");
    private static final ValueMapping HeatMinusDiscountLoggedTemplate = new ValueMapping(MeterCategory.Energy, "%s.1.163.20.1.255");
    private static final ValueMapping HeatPlusSurchargeLoggedTemplate = new ValueMapping(MeterCategory.Energy, "%s.1.163.22.1.255");

    /**
     * The Abstract-category mappings use 0 in the second group. AmbientTempTemplate is
     * InstantAmbientTemperature's second mapping, and AmbientHumidityTemplate is the only mapping
     * of RelativeAmbientHumidity.
     */
    private static final ValueMapping AmbientTempTemplate = new ValueMapping(MeterCategory.Abstract, "%s.0.96.9.0.255");
    private static final ValueMapping AmbientHumidityTemplate = new ValueMapping(MeterCategory.Abstract, "%s.0.96.9.2.255");
    /**
     * Other-category mapping of Volume1. Fourth group 128 distinguishes it from
     * WaterVolumeTemplate.
     */
    private static final ValueMapping OtherVolumeTemplate = new ValueMapping(MeterCategory.Other, "%s.1.1.128.0.255");


    /**
     * True if any of the seven information-code matchers accepts the key. A new information-code
     * matcher must be added to this chain, or keys it recognises are not reported as information
     * codes. The matchers are declared further down. That works because the method reads them at
     * call time, after class initialisation has assigned them.
     */
    public static boolean isInfoCode(String key) {

        // || stops at the first matcher that accepts the key, so later matchers are not consulted
        // once one matches.
        return InfoCodes.matches(key) ||
                InfoCodesXX3.matches(key) ||
                InfoCodesWaterInfoBits.matches(key) ||
                InfoColdEnvironment.matches(key) ||
                InfoWarmEnvironment.matches(key) ||
                InfoWaterMeterFull.matches(key) ||
                InfoCodesMTU.matches(key) ;
    }

    /******************************************************************************************************************/

    ///< A+ total [Wh]
    public static final ValueMatcher Energy1 = new FixedValueMatcher("Energy1", "6.1.1.0.0.255");

    ///< A- total [Wh]
    public static final ValueMatcher Energy3 = new FixedValueMatcher("Energy3", "5.1.1.0.0.255");

    ///< Energy reading HCA [units]
    public static final ValueMatcher Energy2 = new FixedValueMatcher("Energy2", "6.1.138.0.0.255");

    ///< Electricity meter L2 conductor
    public static final ValueMatcher Energy4 = new FixedValueMatcher("Energy4", "6.1.156.0.0.255");

    ///< Electricitymeter L3 conductor
    public static final ValueMatcher Energy5 = new FixedValueMatcher("Energy5", "6.1.157.0.0.255");

    ///< Electricity meter in month
    public static final ValueMatcher Energy6 = new FixedValueMatcher("Energy6", "6.1.139.0.0.255");

    ///< Electricity meter in year
    public static final ValueMatcher Energy7 = new FixedValueMatcher("Energy7", "6.1.140.0.0.255");

    ///< Energy register last day (12) [kWh]
    public static final ValueMatcher Energy12 = new FixedValueMatcher("Energy12", "5.12.1.0.0.255");

    ///< Energy of the flow sensors in the meter [units]
    public static final ValueMatcher Energy13 = new FixedValueMatcher("Energy13", "6.13.1.0.0.255");

    ///< Energy register of flow sensor in the meter [units]
    public static final ValueMatcher Energy14 = new FixedValueMatcher("Energy14", "6.14.1.0.0.255");

    ///< Energy register current season (15) [units]
    public static final ValueMatcher Energy15 = new FixedValueMatcher("Energy15", "5.15.1.0.0.255");

    ///< Energy register last season (16) [kWh]
    public static final ValueMatcher Energy16 = new FixedValueMatcher("Energy16", "5.16.1.0.0.255");

    ///< A+ total [Wh]
    public static final ValueMatcher Energy1ExtraDigit = new FixedValueMatcher("Energy1ExtraDigit", "6.1.1.0.0.254");

    ///< A- total [Wh]
    public static final ValueMatcher Energy3ExtraDigit = new FixedValueMatcher("Energy3ExtraDigit", "5.1.1.0.0.254");

    /******************************************************************************************************************/

    ///< Total volume Registrierwert1 reported by HCA, water meter, gas meter, heat meter [DefaultUnits: cbm]
    public static final ValueMatcher Volume1 = new ConditionalValueMatcher("Volume1", WaterVolumeTemplate, EnergyHeatTemplate1, OtherVolumeTemplate);

    ///< Volume register HCA [units] or volume Registrierwert2 reported by heat meter", [DefaultUnits: cbm]
    public static final ValueMatcher Volume2 = new ConditionalValueMatcher("Volume2", EnergyHeatTemplate2);

    ///< HSP reverse [DefaultUnits: cbm]
    public static final ValueMatcher Volume1Reverse = new HeaderValueMatcher("Volume1Reverse", "%s.1.162.0.0.255");

    ///< HCA or water meter current flow [cbm/h] or heat meter current flow reported by heat meter [l/h]
    public static final ValueMatcher Flow1 = new ConditionalValueMatcher("Flow1", WaterFlowTemplate, EnergyFlowTemplate);

    ///< Current value of flow register 2 [l/h]
    public static final ValueMatcher Flow2 = new HeaderValueMatcher("Flow2", "%s.1.135.0.0.255");

    ///< Volume register HCA for extra digit & heat meter for extra digit [1e-5 units]
    public static final ValueMatcher Volume1ExtraDigit = new ConditionalValueMatcher("Volume1ExtraDigit", EnergyHeatExtraDigitTemplate);

    ///< Mass register 1 (heat m) (5) [DefaultUnits: t ] kg (but no need to do that)
    public static final ValueMatcher Mass1 = new ConditionalValueMatcher("Mass1", EnergyMass1Template);

    ///< Mass register 2 (7) [DefaultUnits: kg]
    public static final ValueMatcher Mass2 = new ConditionalValueMatcher("Mass2", EnergyMass2Template);

    ///< Mass register 3 (heat m) (170) [DefaultUnits: t ] kg (but no need to do that)
    public static final ValueMatcher Mass3 = new ConditionalValueMatcher("Mass3", EnergyMass3Template);

    ///< Mass register 4 (heat m) (171) [DefaultUnits: t ] kg (but no need to do that)
    public static final ValueMatcher Mass4 = new ConditionalValueMatcher("Mass4", EnergyMass4Template);

    ///< Input A ofl. volume
    public static final ValueMatcher InputAVolume = new HeaderValueMatcher("InputAVolume", "%s.1.130.0.0.255");

    ///< Input B ofl. volume
    public static final ValueMatcher InputBVolume = new HeaderValueMatcher("InputBVolume", "%s.1.131.0.0.255");

    ///< Input A2 ofl. volume
    public static final ValueMatcher InputA2Volume = new HeaderValueMatcher("InputA2Volume", "%s.1.168.0.1.255");

    ///< Input A2 cont. Energy [Wh]
    public static final ValueMatcher InputA2Energy = new HeaderValueMatcher("InputA2Energy", "%s.1.168.0.2.255");

    ///< Input B2 ofl. volume [DefaultUnits: cbm]
    public static final ValueMatcher InputB2Volume = new HeaderValueMatcher("InputB2Volume", "%s.1.169.0.1.255");
    ///< Input B2 cont. Energy [Wh]
    public static final ValueMatcher InputB2Energy = new HeaderValueMatcher("InputB2Energy", "%s.1.169.0.2.255");

    ///< Input A contribution to div. production (153) [DefaultUnits: Wh]
    public static final ValueMatcher InputAEnergy = new HeaderValueMatcher("InputAEnergy", "%s.1.153.0.0.255");

    ///< Input B operation hour meter (154) [Wh]
    public static final ValueMatcher InputBEnergy = new HeaderValueMatcher("InputBEnergy", "%s.1.154.0.0.255");

    ///< Input B power register (154) [W]
    public static final ValueMatcher InputBPower = new HeaderValueMatcher("InputBPower", "%s.1.154.0.1.255");

    ///< Error hour counter heat meter [h]
    public static final ValueMatcher ErrorHourCounter = new HeaderValueMatcher("ErrorHourCounter", "%s.1.148.0.0.255");

    ///< Max current Flow1 [cbm/h]
    public static final ValueMatcher MaxFlow1 = new HeaderValueMatcher("MaxFlow1", "%s.1.9.5.0.255");

    ///< Date of max current Flow1 [s]
    public static final ValueMatcher MaxFlow1Date = new HeaderValueMatcher("MaxFlow1Date", "%s.1.9.5.11.255");

    ///< Date of peak power1 [s]
    public static final ValueMatcher MaxPower1Date = new HeaderValueMatcher("MaxPower1Date", "%s.1.8.5.11.255");

    ///< coefficient of performance (logged value)
    public static final ValueMatcher CoefficientOfPerformanceLogged = new HeaderValueMatcher("CoefficientOfPerformanceLogged", "%s.1.164.0.3.255");

    /******************************************************************************************************************/

    ///< Actual forward temperature [K]
    public static final ValueMatcher Temperature1 = new ConditionalValueMatcher("Temperature1", EnergyTemp1Template, WaterVolume3Template);

    ///< Actual return temperature [K]
    public static final ValueMatcher Temperature2 = new ConditionalValueMatcher("Temperature2", EnergyTemp2Template);

    ///< Outside Temperature [K]
    public static final ValueMatcher Temperature3 = new ConditionalValueMatcher("Temperature3", EnergyTemp3Template);

    ///< Temperature of temperature sensor TK4 (Fehlstellensensor) [K]
    public static final ValueMatcher Temperature4 = new ConditionalValueMatcher("Temperature4", EnergyTemp4Template);

    ///< Temperature difference between inlet and outlet [K]
    public static final ValueMatcher TemperatureDifference1 = new ConditionalValueMatcher("TemperatureDifference1", EnergyTempDiffTemplate);

    ///< Maximum forward temperature in the reporting period (5) [K]
    public static final ValueMatcher Temperature1Max = new ConditionalValueMatcher("Temperature1Max", Temp1MaxTemplate);

    ///< Minimum forward temperature in the reporting period (4) [K]
    public static final ValueMatcher Temperature1Min = new ConditionalValueMatcher("Temperature1Min", Temp1MinTemplate);

    ///< Maximum return temperature in the reporting period (5) [K]
    public static final ValueMatcher Temperature2Max = new ConditionalValueMatcher("Temperature2Max", Temp2MaxTemplate);

    ///< Minimum return temperature in the reporting period (4) [K]
    public static final ValueMatcher Temperature2Min = new ConditionalValueMatcher("Temperature2Min", Temp2MinTemplate);

/******************************************************************************************************************/

    ///< Maximum forward temperature of last reporting period [K]
    public static final ValueMatcher Temperature1MaxLogged = new ConditionalValueMatcher("Temperature1MaxLogged", Temp1MaxLoggedTemplate);

    ///< Minimum forward temperature of last reporting period [K]
    public static final ValueMatcher Temperature1MinLogged = new ConditionalValueMatcher("Temperature1MinLogged", Temp1MinLoggedTemplate);

    ///< Maximum return temperature of last reporting period [K]
    public static final ValueMatcher Temperature2MaxLogged = new ConditionalValueMatcher("Temperature2MaxLogged", Temp2MaxLoggedTemplate);

    ///< Minimum return temperature of last reporting period [K]
    public static final ValueMatcher Temperature2MinLogged = new ConditionalValueMatcher("Temperature2MinLogged", Temp2MinLoggedTemplate);

    ///< Date of maximum forward temperature [s]
    public static final ValueMatcher Temperature1MaxDate = new ConditionalValueMatcher("Temperature1MaxDate", Temp1MaxDateTemplate);

    ///< Date of minimum forward temperature [s]
    public static final ValueMatcher Temperature1MinDate = new ConditionalValueMatcher("Temperature1MinDate", Temp1MinDateTemplate);

    ///< Date of maximum return temperature [s]
    public static final ValueMatcher Temperature2MaxDate = new ConditionalValueMatcher("Temperature2MaxDate", Temp2MaxDateTemplate);

    ///< Date of minimum return temperature [s]
    public static final ValueMatcher Temperature2MinDate = new ConditionalValueMatcher("Temperature2MinDate", Temp2MinDateTemplate);

    ///< Date of maximum forward temperature of last reporting period [s]
    public static final ValueMatcher Temperature1MaxDateLogged = new ConditionalValueMatcher("Temperature1MaxDateLogged", Temp1MaxDateLoggedTemplate);

    ///< Date of minimum forward temperature of last reporting period [s]
    public static final ValueMatcher Temperature1MinDateLogged = new ConditionalValueMatcher("Temperature1MinDateLogged", Temp1MinDateLoggedTemplate);

    ///< Date of maximum return temperature of last reporting period [s]
    public static final ValueMatcher Temperature2MaxDateLogged = new ConditionalValueMatcher("Temperature2MaxDateLogged", Temp2MaxDateLoggedTemplate);

    ///< Date of minimum return temperature of last reporting period [s]
    public static final ValueMatcher Temperature2MinDateLogged = new ConditionalValueMatcher("Temperature2MinDateLogged", Temp2MinDateLoggedTemplate);

    ///< Minimum medium temperature entering the meter in the last logging period [K]
    public static final ValueMatcher TempMediaMinLogged = new ConditionalValueMatcher("TempMediaMinLogged", WaterTempMediaTemplate, Temp1MinLoggedTemplate);

    ///< Maximum medium temperature entering the meter in the last logging period [K]
    public static final ValueMatcher TempMediaMaxLogged = new ConditionalValueMatcher("TempMediaMaxLogged", WaterTempMediaMaxTemplate, Temp1MaxLoggedTemplate);

    ///< Average medium temperature entering the meter in the last logging period [K]
    public static final ValueMatcher TempMediaAvgLogged = new ConditionalValueMatcher("TempMediaAvgLogged", WaterTempAvgTemplate);

    //< Instant ambient temperature [K]
    public static final ValueMatcher InstantAmbientTemperature = new ConditionalValueMatcher("InstantAmbientTemperature", WaterAmbientTempTemplate, AmbientTempTemplate);

    //< Current relative humidity [%]
    public static final ValueMatcher RelativeAmbientHumidity = new ConditionalValueMatcher("RelativeAmbientHumidity", AmbientHumidityTemplate);

    ///< Minimum ambient temperature (monthly target) [K]
    public static final ValueMatcher TempAmbientMinLogged = new ConditionalValueMatcher("TempAmbientMinLogged", WaterAmbientTempMinTemplate);

    ///< Maximum ambient temperature (monthly target) [K]
    public static final ValueMatcher TempAmbientMaxLogged = new ConditionalValueMatcher("TempAmbientMaxLogged", WaterAmbientTempMaxTemplate);

    ///< Averaged Ambient Temperature in Month [K]
    public static final ValueMatcher AveragedAmbientTemperatureMonth = new ConditionalValueMatcher("AveragedAmbientTemperatureMonth", WaterAmbientAvgMonthTemplate);

    ///< Averaged ambient temperature [K]
    public static final ValueMatcher TempAmbientAvgLogged = new ConditionalValueMatcher("TempAmbientAvgLogged", WaterAmbientAvgTemplate);

    ///< HCA: Total volume increase in the last 24 h [units]
    public static final ValueMatcher VolumeConsumptionLast24h = new ConditionalValueMatcher("VolumeConsumptionLast24h", WaterVolumeDailyTemplate);

    ///< Electricity meter in day [Wh]
    public static final ValueMatcher Energy8 = new ConditionalValueMatcher("Energy8", Energy8Template);

    ///< Energy register current day (143) [Wh]
    public static final ValueMatcher Energy9 = new ConditionalValueMatcher("Energy9", Energy9Template);

    ///< Energy register reported by electricity meter [Wh]
    public static final ValueMatcher Energy10 = new ConditionalValueMatcher("Energy10", Energy10Template);

    ///< Electricity meter specific energy [Wh]
    public static final ValueMatcher Energy11 = new ConditionalValueMatcher("Energy11", Energy11Template);

    /******************************************************************************************************************/

    ///< Information codes (Infocode_low in IDIS).
    public static final ValueMatcher InfoCodes = new HeaderValueMatcher("InfoCodes", "%s.1.97.97.0.128");


    ///< Peak power register for current year
    public static final ValueMatcher PeakPowerYear = new ConditionalValueMatcher("PeakPowerYear", PeakPowerYearTemplate);

    ///< Maximum power of the day
    public static final ValueMatcher PeakPower = new ConditionalValueMatcher("PeakPower", PeakPowerTemplate);

    ///< Energy register HCA [units] reported by electricity meter
    public static final ValueMatcher Tariff2 = new ConditionalValueMatcher("Tariff2", Tariff2Template);

    ///< Volume register HCA [units] reported by electricity meter
    public static final ValueMatcher Tariff3 = new ConditionalValueMatcher("Tariff3", Tariff3Template);

    ///< Operation hour meter [h] reported by electricity meter
    public static final ValueMatcher Tariff4 = new ConditionalValueMatcher("Tariff4", Tariff4Template);

    ///< Electricity meter current power
    public static final ValueMatcher Power1 = new ConditionalValueMatcher("Power1", Power1Template);

    ///< Electricity meter current power L2
    public static final ValueMatcher Power2 = new ConditionalValueMatcher("Power2", Power2Template);

    ///< Information codes on Obis XX3 (summary viewer shall display values on Obis XX3)
    public static final ValueMatcher InfoCodesXX3 = new HeaderValueMatcher("InfoCodesXX3", "%s.1.161.0.0.255");

    ///< Information codes on Obis 163 (water info bits)
    public static final ValueMatcher InfoCodesWaterInfoBits = new HeaderValueMatcher("InfoCodesWaterInfoBits", "%s.1.163.0.0.255");


    //////////////////////////////////////////////////////////////
    // One of the registers NOF_ENV_TEMP_HIGH or NOF_ENV_TEMP_LOW. The
    // NOF_ENV_TEMP_HIGH or NOF_ENV_TEMP_LOW is not set, if
    // environment is in range.
    ///////////////////////////////////////////////////////////////
    ///< '0.1.97.97.2.128' (as addition to 97.97.0.128), should be inserted as 'ENV TEMP LOW'.
    public static final ValueMatcher InfoColdEnvironment = new FixedValueMatcher("InfoColdEnvironment", "0.1.97.97.2.128");

    ///< '0.1.97.97.3.128' (as addition to 97.97.0.128), should be inserted as 'ENV TEMP HIGH'
    public static final ValueMatcher InfoWarmEnvironment = new FixedValueMatcher("InfoWarmEnvironment", "0.1.97.97.3.128");


    //////////////////////////////////////////////////////////////
    // Water meter runs full
    ///////////////////////////////////////////////////////////////
    public static final ValueMatcher InfoWaterMeterFull = new FixedValueMatcher("InfoWaterMeterFull", "0.1.97.97.1.255");


    ///< 'x.1.97.97.1.128' (as addition to 97.97.0.128)
    public static final ValueMatcher InfoCodesMTU = new HeaderValueMatcher("InfoCodesMTU", "%s.1.97.97.1.128");

    ///< (Rest Measuring Periods for a mandatory Battery Change in days).
    public static final ValueMatcher BatteryDaysLeft = new FixedValueMatcher("BatteryDaysLeft", "0.1.96.6.6.255");

    ///< Current acoustic noise [dB]
    public static final ValueMatcher AcousticNoise = new HeaderValueMatcher("AcousticNoise", "%s.1.172.0.128.255");

    ///< Acoustic noise of last measuring period [dB]
    public static final ValueMatcher AcousticNoiseLastDay = new HeaderValueMatcher("AcousticNoiseLastDay", "%s.1.172.0.0.255");

    ///< Current acoustic noise non filtered [dB]
    public static final ValueMatcher AcousticNoiseNonFiltered = new HeaderValueMatcher("AcousticNoiseNonFiltered", "%s.1.172.0.132.255");

    ///< Reference outlet temperature [K]
    public static final ValueMatcher Temperature5ReferenceOutletTemperature = new ConditionalValueMatcher("Temperature5ReferenceOutletTemperature", Temp5ReferenceTemplate);

    ///< Heat A minus with discount in unit a
    public static final ValueMatcher HeatAMinusWithDiscount = new ConditionalValueMatcher("HeatAMinusWithDiscount", HeatMinusDiscountTemplate);

    ///< Heat A plus with surcharge [WH]
    public static final ValueMatcher HeatAPlusWithSurcharge = new ConditionalValueMatcher("HeatAPlusWithSurcharge", HeatPlusSurchargeTemplate);

    ///< Heat A minus with discount in unit a (logged value)
    public static final ValueMatcher HeatAMinusWithDiscountLogged = new ConditionalValueMatcher("HeatAMinusWithDiscountLogged", HeatMinusDiscountLoggedTemplate);

    ///< Heat A plus with surcharge in WH (logged value)
    public static final ValueMatcher HeatAPlusWithSurchargeLogged = new ConditionalValueMatcher("HeatAPlusWithSurchargeLogged", HeatPlusSurchargeLoggedTemplate);

    ///< coefficient of performance
    public static final ValueMatcher CoefficientOfPerformance = new HeaderValueMatcher("CoefficientOfPerformance", "%s.1.164.0.0.255");

    /******************************************************************************************************************/

    ///< A+ Energy logged
    public static final ValueMatcher LoggedEnergy1 = new FixedValueMatcher("LoggedEnergy1", "6.1.1.1.0.255");

    ///< A-Energy logged
    public static final ValueMatcher LoggedEnergy3 = new FixedValueMatcher("LoggedEnergy3", "5.1.1.1.0.255");

    ///< register last day (12) logged [kWh]
    public static final ValueMatcher LoggedEnergy12 = new FixedValueMatcher("LoggedEnergy12", "5.12.1.1.0.255");

    ///< Energy of the flow sensors in the meter logged
    public static final ValueMatcher LoggedEnergy13 = new FixedValueMatcher("LoggedEnergy13", "6.13.1.1.0.255");

    ///< Energy register of flow sensor in the meter logged
    public static final ValueMatcher LoggedEnergy14 = new FixedValueMatcher("LoggedEnergy14", "6.14.1.1.0.255");

    ///< register current season (15) logged
    public static final ValueMatcher LoggedEnergy15 = new FixedValueMatcher("LoggedEnergy15", "5.15.1.1.0.255");

    ///< register last season (16) logged
    public static final ValueMatcher LoggedEnergy16 = new FixedValueMatcher("LoggedEnergy16", "5.16.1.1.0.255");

    ///< Volume in the last logging period for water meter registerwert1, for gas meter and for heat meter volume register 1 [DefaultUnits: cbm]
    public static final ValueMatcher LoggedVolume1 = new ConditionalValueMatcher("LoggedVolume1", WaterVolumeLoggedTemplate, LoggedVolume1Template);

    ///< Same key as LoggedVolume1, matched on the logged volume register 2 template
    public static final ValueMatcher LoggedVolume1Direct = new ConditionalValueMatcher("LoggedVolume1", LoggedVolume1ExtraTemplate);

    ///< A+ Energy of last logging period logged for extra digit
    public static final ValueMatcher LoggedEnergy1ExtraDigit = new FixedValueMatcher("LoggedEnergy1ExtraDigit", "6.1.1.1.0.254");

    ///< A-Energy of last logging period logged for extra digit
    public static final ValueMatcher LoggedEnergy3ExtraDigit = new FixedValueMatcher("LoggedEnergy3ExtraDigit", "5.1.1.1.0.254");

    ///< Volume in the last logging period for HCA for extra digit & energy unit & heat meter for extra digit [1e-5 units]
    public static final ValueMatcher LoggedVolume1ExtraDigit = new ConditionalValueMatcher("LoggedVolume1ExtraDigit", LoggedVolume1ExtraDigitTemplate);

    ///< Mass register 1 (heat m) (5) logged [DefaultUnits: kg]
    public static final ValueMatcher Mass1Logged = new ConditionalValueMatcher("Mass1Logged", EnergyMass1LoggedTemplate);

    ///< Mass register 2 (7) logged [DefaultUnits: kg]
    public static final ValueMatcher Mass2Logged = new ConditionalValueMatcher("Mass2Logged", EnergyMass2LoggedTemplate);

    ///< Mass register 3 (heat m) (170) logged [DefaultUnits: kg]
    public static final ValueMatcher Mass3Logged = new ConditionalValueMatcher("Mass3Logged", EnergyMass3LoggedTemplate);

    ///< Mass register 4 (heat m) (171) logged [DefaultUnits: kg]
    public static final ValueMatcher Mass4Logged = new ConditionalValueMatcher("Mass4Logged", EnergyMass4LoggedTemplate);

    ///< Maximum flow from Water|Gas|HeatMeter last log day reported by water meter, gas meter, heat meter [DefaultUnits: cbm/h]
    public static final ValueMatcher MaxFlow1Logged = new HeaderValueMatcher("MaxFlow1Logged", "%s.1.9.3.0.255");

    ///< Minimum flow from waterMeter|GasMeter|HeatMeter last log day reported by water meter, gas meter, heat meter [DefaultUnits: cbm/h]
    public static final ValueMatcher MinFlow1Logged = new HeaderValueMatcher("MinFlow1Logged", "%s.1.2.4.0.255");

    ///< Input A ofl. volume logged
    public static final ValueMatcher LoggedInputAVolume = new HeaderValueMatcher("LoggedInputAVolume", "%s.1.130.1.0.255");

    ///< Input B ofl. volume logged
    public static final ValueMatcher LoggedInputBVolume = new HeaderValueMatcher("LoggedInputBVolume", "%s.1.131.1.0.255");

    ///< Input A contribution to div. production logged
    public static final ValueMatcher LoggedInputAEnergy = new HeaderValueMatcher("LoggedInputAEnergy", "%s.1.153.1.0.255");

    ///< Input B operation hour meter logged
    public static final ValueMatcher LoggedInputBEnergy = new HeaderValueMatcher("LoggedInputBEnergy", "%s.1.154.1.0.255");

    ///< Input A2 ofl. volume logged
    public static final ValueMatcher LoggedInputA2Volume = new HeaderValueMatcher("LoggedInputA2Volume", "%s.1.168.1.1.255");

    ///< Input A2 cont. Energy logged
    public static final ValueMatcher LoggedInputA2Energy = new HeaderValueMatcher("LoggedInputA2Energy", "%s.1.168.1.2.255");

    ///< Input B2 ofl. volume logged
    public static final ValueMatcher LoggedInputB2Volume = new HeaderValueMatcher("LoggedInputB2Volume", "%s.1.169.1.1.255");

    ///< Input B2 cont. Energy logged
    public static final ValueMatcher LoggedInputB2Energy = new HeaderValueMatcher("LoggedInputB2Energy", "%s.1.169.1.2.255");

    ///< Number of days in log [day]
    public static final ValueMatcher LogDayReadOut = new HeaderValueMatcher("LogDayReadOut", "%s.1.0.1.10.255");

    ///< Electricity meter in month logged
    public static final ValueMatcher LoggedEnergy6 = new ConditionalValueMatcher("LoggedEnergy6", LoggedEnergy6Template);

    ///< Energy register in logging day (141) [Wh]
    public static final ValueMatcher LoggedEnergy8 = new ConditionalValueMatcher("LoggedEnergy8", LoggedEnergy8Template);

    ///< Energy register in logging day (143) [Wh]
    public static final ValueMatcher LoggedEnergy9 = new ConditionalValueMatcher("LoggedEnergy9", LoggedEnergy9Template);

    /******************************************************************************************************************/

    ///< Pressure minimum [bar]
    public static final ValueMatcher PressureMinimum = new HeaderValueMatcher("PressureMinimum", "%s.1.128.2.3.255");

    ///< Pressure maximum [bar]
    public static final ValueMatcher PressureMaximum = new HeaderValueMatcher("PressureMaximum", "%s.1.128.2.2.255");

    ///< Pressure average [bar]
    public static final ValueMatcher PressureAverage = new HeaderValueMatcher("PressureAverage", "%s.1.128.2.1.255");

    ///< Variance normalized
    public static final ValueMatcher VarianceNormalized = new HeaderValueMatcher("VarianceNormalized", "%s.1.129.1.1.255");

    ///< Skewness normalized
    public static final ValueMatcher SkewnessNormalized = new HeaderValueMatcher("SkewnessNormalized", "%s.1.130.1.1.255");

    ///<  device date and time
    public static final ValueMatcher Date = new HeaderValueMatcher("Date", "%s.1.96.56.0.255");

    ///< hour counter [h]
    public static final ValueMatcher HourCounter = new FixedValueMatcher("HourCounter", "0.1.96.8.0.255");

    ///< tariff register 2 logged
    public static final ValueMatcher LoggedTariff2 = new HeaderValueMatcher("LoggedTariff2", "%s.1.1.3.2.255");

    ///< tariff 3 register (of month) logged
    public static final ValueMatcher LoggedTariff3 = new HeaderValueMatcher("LoggedTariff3", "%s.1.1.3.3.255");

    ///< tariff 4 register (of days) logged
    public static final ValueMatcher LoggedTariff4 = new HeaderValueMatcher("LoggedTariff4", "%s.1.160.0.1.255");

    ///< valve status (0: un-enbled, 1: enabled)
    public static final ValueMatcher ActualValveStatus = new FixedValueMatcher("ActualValveStatus", "15.1.96.10.1.255");

    ///< active energy A14 (Imp/Exp) [Wh]
    public static final ValueMatcher ActiveEnergyA14 = new FixedValueMatcher("ActiveEnergyA14", "1.1.1.8.0.255");

    ///< active energy A23 (Imp/Exp) [Wh]
    public static final ValueMatcher ActiveEnergyA23 = new FixedValueMatcher("ActiveEnergyA23", "1.1.2.8.0.255");

    ///< actual power P14 (Imp/Exp) [W]
    public static final ValueMatcher ActualPowerP14 = new FixedValueMatcher("ActualPowerP14", "1.1.1.7.0.255");

    ///< actual power P23 (Imp/Exp) [W]
    public static final ValueMatcher ActualPowerP23 = new FixedValueMatcher("ActualPowerP23", "1.1.2.7.0.255");

    ///< analogue input value 1 [A]
    public static final ValueMatcher AnalogueInput1 = new FixedValueMatcher("AnalogueInput1", "6.1.174.0.0.255");

    ///< analogue input value 2 [V]
    public static final ValueMatcher AnalogueInput2 = new FixedValueMatcher("AnalogueInput2", "6.1.137.0.0.255");

    ///< Date of the last logging period [s]
    public static final ValueMatcher LoggedDate = new HeaderValueMatcher("LoggedDate", "%s.1.96.56.1.255");

    ///< Average forward temperature of last reporting period [K]
    public static final ValueMatcher AvgFlowTemperatureLogged = new HeaderValueMatcher("AvgFlowTemperatureLogged", "%s.1.10.1.0.255");

    ///< Average outside temperature of last reporting period [K]
    public static final ValueMatcher AvgExternalTemperatureLogged = new HeaderValueMatcher("AvgExternalTemperatureLogged", "%s.1.128.1.0.255");

    ///< Peak power of last reporting period [W]
    public static final ValueMatcher MaxPowerLogged = new HeaderValueMatcher("MaxPowerLogged", "%s.1.8.5.1.255");

    ///< Current pressure [bar]
    public static final ValueMatcher Pressure = new HeaderValueMatcher("Pressure", "%s.1.128.2.0.255");

    ///< On time of type 3 [h]
    public static final ValueMatcher OnTimeType3 = new FixedValueMatcher("OnTimeType3", "0.1.96.8.3.255");

    ///< Volume register 2 of last logging period [DefaultUnits: cbm]
    public static final ValueMatcher LoggedVolume2 = new ConditionalValueMatcher("LoggedVolume2", LoggedVolume1ExtraTemplate);

    ///< Date of maximum outside temperature of last reporting period [s]
    public static final ValueMatcher Temperature3MaxDateLogged = new HeaderValueMatcher("Temperature3MaxDateLogged", "%s.1.128.152.199.255");

    // Other names the decoders and formatters use for the registers above.
    public static final ValueMatcher InfoCode = InfoCodes;
    public static final ValueMatcher InfoCodeXX3 = InfoCodesXX3;
    public static final ValueMatcher InfoCode3 = InfoCodesXX3;
    public static final ValueMatcher MtuInfoCode = InfoCodesMTU;
    public static final ValueMatcher MtuDateLogged = InfoCodesMTU;
    public static final ValueMatcher ColdEnvironment = InfoColdEnvironment;
    public static final ValueMatcher WarmEnvironment = InfoWarmEnvironment;
    public static final ValueMatcher VolumeMoving24hPeriod = VolumeConsumptionLast24h;
    public static final ValueMatcher FlowTemperature = Temperature1;
    public static final ValueMatcher FlowTemp1 = Temperature1;
    public static final ValueMatcher ReturnTemperature = Temperature2;
    public static final ValueMatcher ReturnTemp1 = Temperature2;
    public static final ValueMatcher ExternalTemperature = Temperature3;
    public static final ValueMatcher SelvomexTemperature3 = Temperature3;
    public static final ValueMatcher SelvomexTemperature4 = Temperature4;
    public static final ValueMatcher TemperatureDifference = TemperatureDifference1;
    public static final ValueMatcher MaxFlowTemperature = Temperature1Max;
    public static final ValueMatcher MinFlowTemperature = Temperature1Min;
    public static final ValueMatcher MaxReturnTemperature = Temperature2Max;
    public static final ValueMatcher MinReturnTemperature = Temperature2Min;
    public static final ValueMatcher MaxFlowTemperatureLogged = Temperature1MaxLogged;
    public static final ValueMatcher MinFlowTemperatureLogged = Temperature1MinLogged;
    public static final ValueMatcher MaxReturnTemperatureLogged = Temperature2MaxLogged;
    public static final ValueMatcher MinReturnTemperatureLogged = Temperature2MinLogged;
    public static final ValueMatcher LoggedTemperature1Max = Temperature1MaxLogged;
    public static final ValueMatcher LoggedTemperature1Min = Temperature1MinLogged;
    public static final ValueMatcher LoggedTemperature2Max = Temperature2MaxLogged;
    public static final ValueMatcher LoggedTemperature2Min = Temperature2MinLogged;
    public static final ValueMatcher MaxTemperature1Date = Temperature1MaxDate;
    public static final ValueMatcher MinTemperature1Date = Temperature1MinDate;
    public static final ValueMatcher MaxTemperature2Date = Temperature2MaxDate;
    public static final ValueMatcher MinTemperature2Date = Temperature2MinDate;
    public static final ValueMatcher Temperature1MaxDateActual = Temperature1MaxDate;
    public static final ValueMatcher Temperature1MinDateActual = Temperature1MinDate;
    public static final ValueMatcher Temperature2MaxDateActual = Temperature2MaxDate;
    public static final ValueMatcher Temperature2MinDateActual = Temperature2MinDate;
    public static final ValueMatcher MaxTemperature1DateLogged = Temperature1MaxDateLogged;
    public static final ValueMatcher MinTemperature1DateLogged = Temperature1MinDateLogged;
    public static final ValueMatcher MaxTemperature2DateLogged = Temperature2MaxDateLogged;
    public static final ValueMatcher MinTemperature2DateLogged = Temperature2MinDateLogged;
    public static final ValueMatcher LoggedTemperature1MaxDate = Temperature1MaxDateLogged;
    public static final ValueMatcher LoggedTemperature1MinDate = Temperature1MinDateLogged;
    public static final ValueMatcher LoggedTemperature2MaxDate = Temperature2MaxDateLogged;
    public static final ValueMatcher LoggedTemperature2MinDate = Temperature2MinDateLogged;
    public static final ValueMatcher Temperature5ReferenceOutlet = Temperature5ReferenceOutletTemperature;
    public static final ValueMatcher LoggedCoefficientOfPerformance = CoefficientOfPerformanceLogged;
    public static final ValueMatcher MaxFlow1Actual = MaxFlow1;
    public static final ValueMatcher MaxFlow1DateActual = MaxFlow1Date;
    public static final ValueMatcher MaxPower = PeakPower;
    public static final ValueMatcher MaxPower1 = PeakPower;
    public static final ValueMatcher MaxFlow1Time = MaxFlow1Date;
    public static final ValueMatcher MaxPowerTime = MaxPower1Date;
    public static final ValueMatcher MaxPower1DateActual = MaxPower1Date;
    public static final ValueMatcher LoggedMaxPower1 = MaxPowerLogged;
    public static final ValueMatcher NoiseLevel = AcousticNoise;
    public static final ValueMatcher NoiseLevelLastDay = AcousticNoiseLastDay;
    public static final ValueMatcher NoiseLevelNonFiltered = AcousticNoiseNonFiltered;
    public static final ValueMatcher RemainingBatteryLifeTime = BatteryDaysLeft;
    public static final ValueMatcher AmbientTemperature = InstantAmbientTemperature;
    public static final ValueMatcher AmbientRelativeHumidity = RelativeAmbientHumidity;
    public static final ValueMatcher AmbientTempAvgMonth = AveragedAmbientTemperatureMonth;
    public static final ValueMatcher Energy1ExtraDigitLogged = LoggedEnergy1ExtraDigit;
    public static final ValueMatcher Energy3ExtraDigitLogged = LoggedEnergy3ExtraDigit;
    public static final ValueMatcher Volume1ExtraDigitLogged = LoggedVolume1ExtraDigit;
    public static final ValueMatcher InstantaneousPowerP14 = ActualPowerP14;
    public static final ValueMatcher InstantaneousPowerP23 = ActualPowerP23;
    public static final ValueMatcher LoggedDayReadOut = LogDayReadOut;

    /**
     * Fills the "%s" placeholder of src with the first-group value for the device type. Example:
     * HeatMeter with "%s.1.4.0.0.255" gives "6.1.4.0.0.255", and WaterMeter with "%s.1.1.0.0.255"
     * gives "8.1.1.0.0.255". A fixed code without a placeholder comes back unchanged, because
     * String.format ignores surplus arguments. deviceType must not be null: switching on a null
     * enum throws NullPointerException.
     */
    public static String formatForMeter(DeviceType deviceType, String src) {
        switch (deviceType) {
            // Gives the same first group, 0, as fixed codes such as "0.1.96.6.6.255".
            case RoomSensor:
                return String.format(src, "0");
            case ElectricityMeter:
                return String.format(src, "1");
            // Outlet and inlet cooling types share one value, so their formatted codes are
            // identical.
            case CoolingMeterOutlet:
            case CoolingMeterInlet:
                return String.format(src, "5");
            // Combined, plain and inlet heat types all share 6. This matches the first group of
            // fixed codes such as Energy1 "6.1.1.0.0.255".
            case CombinedHeatCoolingMeter:
            case HeatMeter:
            case HeatMeterInlet:
                return String.format(src, "6");
            case ColdWaterMeter:
            case WaterMeter:
                return String.format(src, "8");
            case HotWaterMeter:
            case WarmWaterMeter:
                return String.format(src, "9");
            // These three types share 15, which is two characters, so formatted codes are not
            // fixed-length. Example: "%s.1.128.2.1.255" becomes "15.1.128.2.1.255", the same first
            // group as ActualValveStatus "15.1.96.10.1.255".
            case PressureMeter:
            case ValveGasOrWater:
            case RadioConverterMeterSide:
                return String.format(src, "15");
            // Unlisted device types get src back unformatted. A template then keeps its literal
            // "%s" and differs from every code formatted with a value.
            default:
                return src;
        }
    }
}
