/*
 * Builds the lookup tables that a meter-value decoder reads, all held in inherited fields.
 * infoByKey maps byte-sequence keys to DataDefinition records, each carrying a Unit, a text such
 * as Wh, a value kind, a number encoding, an integer and a flag. resolvers maps CodeKey values, a
 * Unit plus four numbers, to ObisCodes constants, and recordRules receives a rule. The constructor
 * fills these in a fixed order: byte-key definitions first, then the CodeKey mappings, then the
 * inherited record methods and the rule. Two private helpers generate families of definitions for
 * a given unit, stepping the integer argument while the key bytes step in parallel. Key
 * translation hands keys back unchanged, whatever the device type.
 */
package app.energy.units;

import static meter.decode.values.Unit.*;
import app.rules.PowerStorageRule;
import meter.decode.values.DataDefinition;
import meter.decode.values.NumberEncoding;
import meter.decode.values.Unit;
import java.nio.ByteBuffer;
import f.b.b.match.CodeKey;
import f.b.b.match.ObisCodes;
import meter.base.ByteConverter;
import app.telegram.decode.DeviceType;


/**
 * Package-private subclass of BaseDecoder with no fields of its own: all state it touches is the
 * inherited infoByKey, resolvers and recordRules. This constructor body runs after BaseDecoder's
 * constructor, so those collections must already exist by then. If one were null, the first put or
 * add in the init methods would throw NullPointerException.
 */
class EnergyUnitParser extends BaseDecoder {

    /**
     * Fills every table once per instance, so a new parser is ready to use as soon as construction
     * returns and callers need no separate setup call.
     */
    public EnergyUnitParser() {
        // Runs first and fills infoByKey, partly through direct puts and partly through
        // addEnergyUnits and registerUnitCodes.
        initBase();
        // Fills resolvers only; the shown body reads nothing from infoByKey, so its results do not
        // depend on what initBase stored before it.
        initExtended();
        // Runs last, so the PowerStorageRule it appends lands in recordRules after anything the
        // inherited record methods add there.
        initStandard();
    }



    // Registers the energy definitions (Wh, MWh, J, GJ, cal) under byte keys ending in the given code.
    private void addEnergyUnits(byte unitCode, Unit unit) {
        // Each key is a three-byte buffer: a leading byte from 128 to 135, then 255, then
        // unitCode. Java bytes are signed, so (byte)128 stores -128 and (byte)255 stores -1; the
        // casts let the values be written unsigned. Along this Wh run the integer argument equals
        // the leading byte minus 131, so 128 gives -3.
        infoByKey.put ( ByteBuffer.wrap(new byte[] {(byte)128, (byte)255, unitCode }), new DataDefinition(unit, "Wh",DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
        infoByKey.put ( ByteBuffer.wrap(new byte[] {(byte)129, (byte)255, unitCode }), new DataDefinition(unit, "Wh",DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
        infoByKey.put ( ByteBuffer.wrap(new byte[] {(byte)130, (byte)255, unitCode }), new DataDefinition(unit, "Wh",DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
        // Leading byte 131 gives integer 0. Example: with unitCode 0x05 the key holds {-125, -1,
        // 5}, because (byte)131 is 131 - 256 = -125, and it maps to the Unit passed in, labelled
        // Wh.
        infoByKey.put ( ByteBuffer.wrap(new byte[] {(byte)131, (byte)255, unitCode }), new DataDefinition(unit, "Wh",DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
        infoByKey.put ( ByteBuffer.wrap(new byte[] {(byte)132, (byte)255, unitCode }), new DataDefinition(unit, "Wh",DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 1, true));
        infoByKey.put ( ByteBuffer.wrap(new byte[] {(byte)133, (byte)255, unitCode }), new DataDefinition(unit, "Wh",DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 2, true));
        infoByKey.put ( ByteBuffer.wrap(new byte[] {(byte)134, (byte)255, unitCode }), new DataDefinition(unit, "Wh",DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 3, true));
        // 135 is the top of the Wh run and gives integer 4. The next leading byte, 136, starts the
        // J run, so Wh and J keys for one unitCode never share a leading byte.
        infoByKey.put ( ByteBuffer.wrap(new byte[] {(byte)135, (byte)255, unitCode }), new DataDefinition(unit, "Wh",DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 4, true));


        // These four-byte keys put 251 in front of a byte that also leads the three-byte Wh keys.
        // ByteBuffer equals and hashCode compare the bytes between position and limit, so {251,
        // 128, 255, c} never equals {128, 255, c} because the lengths differ. In the MWh pair, 128
        // maps to -1 and 129 to 0, not to -3 and -2 as in the Wh run.
        infoByKey.put ( ByteBuffer.wrap(new byte[] {(byte)251, (byte)128, (byte)255, unitCode }), new DataDefinition(unit, "MWh",DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
        infoByKey.put ( ByteBuffer.wrap(new byte[] {(byte)251, (byte)129, (byte)255, unitCode }), new DataDefinition(unit, "MWh",DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));


        // In the J run the integer equals the leading byte minus 136: 136 gives 0 and 143 gives 7.
        // Together with the Wh run this covers leading bytes 128 through 143 without a gap or an
        // overlap.
        infoByKey.put ( ByteBuffer.wrap(new byte[] {(byte)136, (byte)255, unitCode }), new DataDefinition(unit, "J",DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
        infoByKey.put ( ByteBuffer.wrap(new byte[] {(byte)137, (byte)255, unitCode }), new DataDefinition(unit, "J",DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 1, true));
        infoByKey.put ( ByteBuffer.wrap(new byte[] {(byte)138, (byte)255, unitCode }), new DataDefinition(unit, "J",DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 2, true));
        infoByKey.put ( ByteBuffer.wrap(new byte[] {(byte)139, (byte)255, unitCode }), new DataDefinition(unit, "J",DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 3, true));
        // Example: leading byte 140 gives 140 - 136 = 4. Each put wraps a freshly created array,
        // and ByteBuffer.wrap shares that array as the key's storage. Since no other reference to
        // the array exists, nothing outside can alter a key's bytes after insertion.
        infoByKey.put ( ByteBuffer.wrap(new byte[] {(byte)140, (byte)255, unitCode }), new DataDefinition(unit, "J",DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 4, true));
        infoByKey.put ( ByteBuffer.wrap(new byte[] {(byte)141, (byte)255, unitCode }), new DataDefinition(unit, "J",DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 5, true));
        infoByKey.put ( ByteBuffer.wrap(new byte[] {(byte)142, (byte)255, unitCode }), new DataDefinition(unit, "J",DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 6, true));
        // 143 closes the J run with integer 7. Because keys are compared by remaining content, a
        // key buffer must not be read or repositioned after insertion; moving its position would
        // change its hash and equality.
        infoByKey.put ( ByteBuffer.wrap(new byte[] {(byte)143, (byte)255, unitCode }), new DataDefinition(unit, "J",DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 7, true));


        // Like the MWh pair, the GJ pair uses 251 as its first byte and steps the integer from -1
        // to 0. Its second bytes, 136 and 137, repeat the first two J leading bytes, and only the
        // extra leading 251 and the longer length keep the keys apart.
        infoByKey.put ( ByteBuffer.wrap(new byte[] {(byte)251, (byte)136, (byte)255, unitCode }), new DataDefinition(unit, "GJ",DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
        infoByKey.put ( ByteBuffer.wrap(new byte[] {(byte)251, (byte)137, (byte)255, unitCode }), new DataDefinition(unit, "GJ",DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));

        // The cal run uses second bytes 140 to 143 with integers 5 to 8, so the integer is the
        // second byte minus 135. Bytes 140 and 141 also lead J keys, but the four-byte length
        // keeps these keys distinct. Each call adds 24 keys (8 Wh, 2 MWh, 8 J, 2 GJ, 4 cal), and
        // no two of them are equal.
        infoByKey.put ( ByteBuffer.wrap(new byte[] {(byte)251, (byte)140, (byte)255, unitCode }), new DataDefinition(unit, "cal",DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 5, true));
        infoByKey.put ( ByteBuffer.wrap(new byte[] {(byte)251, (byte)141, (byte)255, unitCode }), new DataDefinition(unit, "cal",DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 6, true));
        infoByKey.put ( ByteBuffer.wrap(new byte[] {(byte)251, (byte)142, (byte)255, unitCode }), new DataDefinition(unit, "cal",DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 7, true));
        infoByKey.put ( ByteBuffer.wrap(new byte[] {(byte)251, (byte)143, (byte)255, unitCode }), new DataDefinition(unit, "cal",DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 8, true));
    }

    /**
     * Called last from the constructor. It adds no infoByKey or resolvers entries itself; it only
     * delegates to three inherited record methods and appends a single rule.
     */
    @Override
    protected void initStandard() {
        // None of the three record methods is overridden in this class, so the calls run
        // BaseDecoder's versions, in this order, before the rule is appended.
        addCoolingRecords();
        addElectricityRecords();
        addCombinedRecords();

        // A new PowerStorageRule is created for each parser instance, so two parsers never hold
        // the same rule object in their recordRules.
        recordRules.add(new PowerStorageRule());
    }



    // Registers the value keys this decoder maps to register codes.
    @Override
    protected void initExtended() {
        // Unqualified names such as InfoCode are Unit constants brought in by the static import of
        // Unit members. The right-hand values are written with their ObisCodes type, so the same
        // simple name can appear on both sides without clashing. These two entries differ only in
        // the last number, 0 and 1, and both resolve to ObisCodes.InfoCode.
        resolvers.put(new CodeKey(InfoCode, (byte)0, 0, 0, 0), ObisCodes.InfoCode);
        resolvers.put(new CodeKey(InfoCode, (byte)0, 0, 0, 1), ObisCodes.InfoCode);
        resolvers.put(new CodeKey(InfoCodeXX3, (byte)0, 0, 0, 0), ObisCodes.InfoCodeXX3);
        resolvers.put(new CodeKey(InfoColdEnvironment, (byte)0, 0, 0, 0), ObisCodes.ColdEnvironment);
        resolvers.put(new CodeKey(InfoWarmEnvironment, (byte)0, 0, 0, 0), ObisCodes.WarmEnvironment);
        resolvers.put(new CodeKey(InfoWaterMeterFull, (byte)0, 0, 0, 0), ObisCodes.InfoWaterMeterFull);
        // For DateTypeG the third number 1 resolves to LoggedDate instead of Date. This split
        // between third number 0 for the plain constant and 1 for a Logged-named constant recurs
        // for most units in this method.
        resolvers.put(new CodeKey(DateTypeG, (byte)0, 0, 0, 0), ObisCodes.Date);
        resolvers.put(new CodeKey(DateTypeG, (byte)0, 1, 0, 0), ObisCodes.LoggedDate);

        // Volume entries use every numeric field. The third number chooses plain or Logged
        // constants, the fifth number 1 to 4 chooses the input constants, and the fourth number 1
        // to 3 is used in later groups. Example: a key of Volume, 0, 1, 0, 2 resolves to
        // LoggedInputBVolume.
        resolvers.put(new CodeKey(Volume, (byte)0, 0, 0, 0), ObisCodes.Volume1);
        resolvers.put(new CodeKey(VolumeReverse, (byte)0, 0, 0, 0), ObisCodes.Volume1Reverse);
        resolvers.put(new CodeKey(Volume, (byte)0, 1, 0, 0), ObisCodes.LoggedVolume1);
        resolvers.put(new CodeKey(Volume, (byte)0, 0, 0, 1), ObisCodes.InputAVolume);
        resolvers.put(new CodeKey(Volume, (byte)0, 0, 0, 2), ObisCodes.InputBVolume);
        resolvers.put(new CodeKey(Volume, (byte)0, 1, 0, 1), ObisCodes.LoggedInputAVolume);
        resolvers.put(new CodeKey(Volume, (byte)0, 1, 0, 2), ObisCodes.LoggedInputBVolume);
        resolvers.put(new CodeKey(SelvomexVolume2, (byte)0, 0, 0, 0), ObisCodes.Volume2);
        resolvers.put(new CodeKey(SelvomexVolume2, (byte)0, 1, 0, 0), ObisCodes.LoggedVolume1Direct);
        resolvers.put(new CodeKey(Volume1ExtraDigit, (byte)0, 0, 0, 0), ObisCodes.Volume1ExtraDigit);
        resolvers.put(new CodeKey(Volume1ExtraDigit, (byte)0, 1, 0, 0), ObisCodes.LoggedVolume1ExtraDigit);

        // For VolumeFlow the second number selects the variant: 0 gives Flow1 and 1 gives
        // MaxFlow1.
        resolvers.put(new CodeKey(VolumeFlow, (byte)0, 0, 0, 0), ObisCodes.Flow1);
        resolvers.put(new CodeKey(VolumeFlow, (byte)1, 0, 0, 0), ObisCodes.MaxFlow1);
        // TimePointAtMaxFlowOrMinFlow is registered only with second number 1, which matches the
        // MaxFlow1 entry. A key for this unit with any other second number finds no entry in this
        // method.
        resolvers.put(new CodeKey(TimePointAtMaxFlowOrMinFlow, (byte)1, 0, 0, 0), ObisCodes.MaxFlow1Time);
        // With second number 1, the third numbers 1 and 2 both resolve to MaxFlow1Logged. A record
        // carrying either value therefore reaches the same constant.
        resolvers.put(new CodeKey(VolumeFlow, (byte)1, 1, 0, 0), ObisCodes.MaxFlow1Logged);
        resolvers.put(new CodeKey(VolumeFlow, (byte)1, 2, 0, 0), ObisCodes.MaxFlow1Logged);
        resolvers.put(new CodeKey(VolumeFlow, (byte)2, 1, 0, 0), ObisCodes.InstantAmbientTemperature);
        resolvers.put(new CodeKey(VolumeFlow, (byte)2, 2, 0, 0), ObisCodes.InstantAmbientTemperature);
        resolvers.put(new CodeKey(VolumeFlow2, (byte)0, 0, 0, 0), ObisCodes.Flow2);
        resolvers.put(new CodeKey(VolumeMoving24hPeriod, (byte)0, 0, 0, 0), ObisCodes.VolumeMoving24hPeriod);
        // Energy1 through Energy7, Energy12 through Energy16 and the two ExtraDigit units each get
        // a plain entry with all four numbers 0. Energy8 to Energy11 are registered further down
        // with other constants.
        resolvers.put(new CodeKey(Energy1, (byte)0, 0, 0, 0), ObisCodes.Energy1);
        resolvers.put(new CodeKey(Energy1ExtraDigit, (byte)0, 0, 0, 0), ObisCodes.Energy1ExtraDigit);
        resolvers.put(new CodeKey(Energy2, (byte)0, 0, 0, 0), ObisCodes.Energy2);
        resolvers.put(new CodeKey(Energy3, (byte)0, 0, 0, 0), ObisCodes.Energy3);
        resolvers.put(new CodeKey(Energy3ExtraDigit, (byte)0, 0, 0, 0), ObisCodes.Energy3ExtraDigit);
        resolvers.put(new CodeKey(Energy4, (byte)0, 0, 0, 0), ObisCodes.Energy4);
        resolvers.put(new CodeKey(Energy5, (byte)0, 0, 0, 0), ObisCodes.Energy5);
        resolvers.put(new CodeKey(Energy6, (byte)0, 0, 0, 0), ObisCodes.Energy6);
        resolvers.put(new CodeKey(Energy7, (byte)0, 0, 0, 0), ObisCodes.Energy7);
        resolvers.put(new CodeKey(Energy12, (byte)0, 0, 0, 0), ObisCodes.Energy12);
        resolvers.put(new CodeKey(Energy13, (byte)0, 0, 0, 0), ObisCodes.Energy13);
        resolvers.put(new CodeKey(Energy14, (byte)0, 0, 0, 0), ObisCodes.Energy14);
        resolvers.put(new CodeKey(Energy15, (byte)0, 0, 0, 0), ObisCodes.Energy15);
        resolvers.put(new CodeKey(Energy16, (byte)0, 0, 0, 0), ObisCodes.Energy16);
        // Logged entries use the third number 1. Only Energy1, Energy1ExtraDigit, Energy3,
        // Energy3ExtraDigit, Energy6 and Energy12 to Energy16 get one in this group. A logged key
        // for Energy2, Energy4, Energy5 or Energy7 therefore has no entry in this method.
        resolvers.put(new CodeKey(Energy1, (byte)0, 1, 0, 0), ObisCodes.LoggedEnergy1);
        resolvers.put(new CodeKey(Energy1ExtraDigit, (byte)0, 1, 0, 0), ObisCodes.LoggedEnergy1ExtraDigit);
        resolvers.put(new CodeKey(Energy3, (byte)0, 1, 0, 0), ObisCodes.LoggedEnergy3);
        resolvers.put(new CodeKey(Energy3ExtraDigit, (byte)0, 1, 0, 0), ObisCodes.LoggedEnergy3ExtraDigit);
        resolvers.put(new CodeKey(Energy6, (byte)0, 1, 0, 0), ObisCodes.Energy11);
        resolvers.put(new CodeKey(Energy12, (byte)0, 1, 0, 0), ObisCodes.LoggedEnergy12);
        resolvers.put(new CodeKey(Energy13, (byte)0, 1, 0, 0), ObisCodes.LoggedEnergy13);
        resolvers.put(new CodeKey(Energy14, (byte)0, 1, 0, 0), ObisCodes.LoggedEnergy14);
        resolvers.put(new CodeKey(Energy15, (byte)0, 1, 0, 0), ObisCodes.LoggedEnergy15);
        resolvers.put(new CodeKey(Energy16, (byte)0, 1, 0, 0), ObisCodes.LoggedEnergy16);

        // For Energy1 the fifth number separates inputs: 1 gives InputAEnergy and 2 gives
        // InputBEnergy. With third number 1, fifth number 1 gives LoggedInputAEnergy.
        resolvers.put(new CodeKey(Energy1, (byte)0, 0, 0, 1), ObisCodes.InputAEnergy);
        resolvers.put(new CodeKey(Energy1, (byte)0, 0, 0, 2), ObisCodes.InputBEnergy);
        resolvers.put(new CodeKey(Energy1, (byte)0, 1, 0, 1), ObisCodes.LoggedInputAEnergy);
        resolvers.put(new CodeKey(Energy1, (byte)0, 1, 0, 2), ObisCodes.AveragedAmbientTemperatureMonth);

        // Energy1, Energy3 and Volume map their fourth numbers 1, 2 and 3 to the same three
        // constants. With all other numbers 0, the result depends only on the fourth number, not
        // on which of these three units the key holds.
        resolvers.put(new CodeKey(Energy1, (byte)0, 0, 1, 0), ObisCodes.Temperature2MinLogged);
        resolvers.put(new CodeKey(Energy1, (byte)0, 0, 2, 0), ObisCodes.Temperature1MaxDate);
        resolvers.put(new CodeKey(Energy1, (byte)0, 0, 3, 0), ObisCodes.Temperature1MinDate);
        resolvers.put(new CodeKey(Energy3, (byte)0, 0, 1, 0), ObisCodes.Temperature2MinLogged);
        resolvers.put(new CodeKey(Energy3, (byte)0, 0, 2, 0), ObisCodes.Temperature1MaxDate);
        resolvers.put(new CodeKey(Energy3, (byte)0, 0, 3, 0), ObisCodes.Temperature1MinDate);
        resolvers.put(new CodeKey(Volume, (byte)0, 0, 1, 0), ObisCodes.Temperature2MinLogged);
        resolvers.put(new CodeKey(Volume, (byte)0, 0, 2, 0), ObisCodes.Temperature1MaxDate);
        resolvers.put(new CodeKey(Volume, (byte)0, 0, 3, 0), ObisCodes.Temperature1MinDate);

        // The three temperature units each get a plain entry with all numbers 0. The entries that
        // follow use the second number 1 and 2 for the two extreme variants, and the third number
        // for plain versus logged forms.
        resolvers.put(new CodeKey(FlowTemperature, (byte)0, 0, 0, 0), ObisCodes.FlowTemperature);
        resolvers.put(new CodeKey(ReturnTemperature, (byte)0, 0, 0, 0), ObisCodes.ReturnTemperature);
        resolvers.put(new CodeKey(ExternalTemperature, (byte)0, 0, 0, 0), ObisCodes.ExternalTemperature);
        // With second number 2 FlowTemperature resolves to Min constants and with 1 to Max
        // constants. Third numbers 1 and 2 give the same logged constant, as the matching entries
        // with third number 2 further down show.
        resolvers.put(new CodeKey(FlowTemperature, (byte)2, 1, 0, 0), ObisCodes.MinFlowTemperatureLogged);
        resolvers.put(new CodeKey(FlowTemperature, (byte)1, 1, 0, 0), ObisCodes.MaxFlowTemperatureLogged);
        // Averages are keyed by a separate unit, FlowTemperatureAvg, with second number 0, rather
        // than by another second number on FlowTemperature.
        resolvers.put(new CodeKey(FlowTemperatureAvg, (byte)0, 1, 0, 0), ObisCodes.AvgFlowTemperatureLogged);
        resolvers.put(new CodeKey(FlowTemperature, (byte)2, 2, 0, 0), ObisCodes.MinFlowTemperatureLogged);
        resolvers.put(new CodeKey(FlowTemperature, (byte)1, 2, 0, 0), ObisCodes.MaxFlowTemperatureLogged);
        resolvers.put(new CodeKey(FlowTemperatureAvg, (byte)0, 2, 0, 0), ObisCodes.AvgFlowTemperatureLogged);
        resolvers.put(new CodeKey(FlowTemperature, (byte)2, 0, 0, 0), ObisCodes.MinFlowTemperature);
        resolvers.put(new CodeKey(FlowTemperature, (byte)1, 0, 0, 0), ObisCodes.MaxFlowTemperature);
        // ReturnTemperature has logged extremes only for third number 1; unlike FlowTemperature,
        // no third-number-2 entries exist for it, so such a key finds nothing in this method.
        resolvers.put(new CodeKey(ReturnTemperature, (byte)1, 0, 0, 0), ObisCodes.MaxReturnTemperature);
        resolvers.put(new CodeKey(ReturnTemperature, (byte)1, 1, 0, 0), ObisCodes.MaxReturnTemperatureLogged);
        resolvers.put(new CodeKey(ReturnTemperature, (byte)2, 0, 0, 0), ObisCodes.MinReturnTemperature);
        resolvers.put(new CodeKey(ReturnTemperature, (byte)2, 1, 0, 0), ObisCodes.MinReturnTemperatureLogged);
        // ExternalTemperature extremes with third numbers 1 and 2 resolve to the same pair of
        // constants. ExternalTemperatureAvg, by contrast, gives different constants for third
        // numbers 1 and 2.
        resolvers.put(new CodeKey(ExternalTemperature, (byte)2, 1, 0, 0), ObisCodes.Temperature1);
        resolvers.put(new CodeKey(ExternalTemperature, (byte)1, 1, 0, 0), ObisCodes.Temperature2);
        resolvers.put(new CodeKey(ExternalTemperatureAvg, (byte)0, 1, 0, 0), ObisCodes.Temperature3);
        resolvers.put(new CodeKey(ExternalTemperature, (byte)2, 2, 0, 0), ObisCodes.Temperature1);
        resolvers.put(new CodeKey(ExternalTemperature, (byte)1, 2, 0, 0), ObisCodes.Temperature2);
        resolvers.put(new CodeKey(ExternalTemperatureAvg, (byte)0, 2, 0, 0), ObisCodes.AvgExternalTemperatureLogged);
        resolvers.put(new CodeKey(ReturnTemperatureLimitLow, (byte)0, 0, 0, 0), ObisCodes.Temperature5ReferenceOutletTemperature);
        resolvers.put(new CodeKey(SelvomexTemperature3, (byte)0, 0, 0, 0), ObisCodes.SelvomexTemperature3);
        resolvers.put(new CodeKey(SelvomexTemperature4, (byte)0, 0, 0, 0), ObisCodes.SelvomexTemperature4);

        // CoefficientOfPerformance has a plain and a logged entry, while TemperatureDifferenceK
        // has only a plain one.
        resolvers.put(new CodeKey(CoefficientOfPerformance, (byte)0, 0, 0, 0), ObisCodes.CoefficientOfPerformance);
        resolvers.put(new CodeKey(CoefficientOfPerformance, (byte)0, 1, 0, 0), ObisCodes.LoggedCoefficientOfPerformance);
        resolvers.put(new CodeKey(TemperatureDifferenceK, (byte)0, 0, 0, 0), ObisCodes.TemperatureDifference);

        // The two date units key their variants on the second number, 1 and 2, and each variant
        // has a plain form and a logged form with third number 1. That gives four entries per
        // unit.
        resolvers.put(new CodeKey(Temperature1Date, (byte)1, 0, 0, 0), ObisCodes.MaxTemperature1Date);
        resolvers.put(new CodeKey(Temperature1Date, (byte)1, 1, 0, 0), ObisCodes.MaxTemperature1DateLogged);
        resolvers.put(new CodeKey(Temperature1Date, (byte)2, 0, 0, 0), ObisCodes.MinTemperature1Date);
        resolvers.put(new CodeKey(Temperature1Date, (byte)2, 1, 0, 0), ObisCodes.MinTemperature1DateLogged);
        resolvers.put(new CodeKey(Temperature2Date, (byte)1, 0, 0, 0), ObisCodes.MaxTemperature2Date);
        resolvers.put(new CodeKey(Temperature2Date, (byte)1, 1, 0, 0), ObisCodes.MaxTemperature2DateLogged);
        resolvers.put(new CodeKey(Temperature2Date, (byte)2, 0, 0, 0), ObisCodes.MinTemperature2Date);
        resolvers.put(new CodeKey(Temperature2Date, (byte)2, 1, 0, 0), ObisCodes.MinTemperature2DateLogged);

        resolvers.put(new CodeKey(Energy8, (byte)0, 0, 0, 0), ObisCodes.Temperature1Max);
        resolvers.put(new CodeKey(Energy9, (byte)0, 0, 0, 0), ObisCodes.Temperature1Min);
        resolvers.put(new CodeKey(Energy8, (byte)0, 1, 0, 0), ObisCodes.InfoCodes);
        resolvers.put(new CodeKey(Energy9, (byte)0, 1, 0, 0), ObisCodes.LoggedEnergy9);

        resolvers.put(new CodeKey(Power, (byte)0, 0, 0, 0), ObisCodes.Temperature2MaxDate);
        // Power uses second number 1 for its Max constants, and third numbers 1 and 2 both give
        // MaxPowerLogged. TimePointAtMaxPowerOrMinPower pairs with it at second number 1, the same
        // arrangement as the flow entries.
        resolvers.put(new CodeKey(Power, (byte)1, 0, 0, 0), ObisCodes.MaxPower);
        resolvers.put(new CodeKey(Power, (byte)1, 1, 0, 0), ObisCodes.MaxPowerLogged);
        resolvers.put(new CodeKey(Power, (byte)1, 2, 0, 0), ObisCodes.MaxPowerLogged);
        // Only input B is registered for Power, through fifth number 2; a Power key with fifth
        // number 1 has no entry in this method.
        resolvers.put(new CodeKey(Power, (byte)0, 0, 0, 2), ObisCodes.InputBPower);
        resolvers.put(new CodeKey(TimePointAtMaxPowerOrMinPower, (byte)1, 0, 0, 0), ObisCodes.MaxPowerTime);
        resolvers.put(new CodeKey(Power2, (byte)0, 0, 0, 0), ObisCodes.Power2);
        resolvers.put(new CodeKey(PressureBar, (byte)2, 0, 0, 0), ObisCodes.PressureMaximum);
        resolvers.put(new CodeKey(PressureBar, (byte)1, 0, 0, 0), ObisCodes.PressureAverage);
        resolvers.put(new CodeKey(PressureBar, (byte)0, 0, 0, 0), ObisCodes.Pressure);
        resolvers.put(new CodeKey(Variance, (byte)0, 0, 0, 0), ObisCodes.Tariff4);
        resolvers.put(new CodeKey(Skewness, (byte)0, 0, 0, 0), ObisCodes.Power1);

        // Each heat unit maps third numbers 1 and 2 to one logged constant, the same pattern used
        // for the VolumeFlow and Power maxima.
        resolvers.put(new CodeKey(HeatAMinusWithDiscount, (byte)0, 0, 0, 0), ObisCodes.HeatAMinusWithDiscount);
        resolvers.put(new CodeKey(HeatAMinusWithDiscount, (byte)0, 1, 0, 0), ObisCodes.HeatAMinusWithDiscountLogged);
        resolvers.put(new CodeKey(HeatAMinusWithDiscount, (byte)0, 2, 0, 0), ObisCodes.HeatAMinusWithDiscountLogged);
        resolvers.put(new CodeKey(HeatAPlusWithSurcharge, (byte)0, 0, 0, 0), ObisCodes.HeatAPlusWithSurcharge);
        resolvers.put(new CodeKey(HeatAPlusWithSurcharge, (byte)0, 1, 0, 0), ObisCodes.HeatAPlusWithSurchargeLogged);
        resolvers.put(new CodeKey(HeatAPlusWithSurcharge, (byte)0, 2, 0, 0), ObisCodes.HeatAPlusWithSurchargeLogged);
        resolvers.put(new CodeKey(ActiveEnergyA14, (byte)0, 0, 0, 0), ObisCodes.ActiveEnergyA14);
        resolvers.put(new CodeKey(ActiveEnergyA23, (byte)0, 0, 0, 0), ObisCodes.ActiveEnergyA23);
        resolvers.put(new CodeKey(ActualPowerP14, (byte)0, 0, 0, 0), ObisCodes.AcousticNoise);
        resolvers.put(new CodeKey(ActualPowerP23, (byte)0, 0, 0, 0), ObisCodes.AcousticNoiseLastDay);
        // OperatingTime and OnTime both resolve to HourCounter when all numbers are 0. OnTime with
        // second number 3 resolves to OnTimeType3 instead, and 3 is the largest second number used
        // anywhere in this method.
        resolvers.put(new CodeKey(OperatingTime, (byte)0, 0, 0, 0), ObisCodes.HourCounter);
        resolvers.put(new CodeKey(OnTime, (byte)0, 0, 0, 0), ObisCodes.HourCounter);
        resolvers.put(new CodeKey(OnTime, (byte)3, 0, 0, 0), ObisCodes.OnTimeType3);

        // Mass and the three SelvomexMass units each get exactly two entries, a plain one and one
        // with third number 1, eight entries in all.
        resolvers.put(new CodeKey(Mass, (byte)0, 0, 0, 0), ObisCodes.Mass1);
        resolvers.put(new CodeKey(Mass, (byte)0, 1, 0, 0), ObisCodes.Mass1Logged);
        resolvers.put(new CodeKey(SelvomexMass2, (byte)0, 0, 0, 0), ObisCodes.Mass2);
        resolvers.put(new CodeKey(SelvomexMass2, (byte)0, 1, 0, 0), ObisCodes.Mass2Logged);
        resolvers.put(new CodeKey(SelvomexMass3, (byte)0, 0, 0, 0), ObisCodes.Mass3);
        resolvers.put(new CodeKey(SelvomexMass3, (byte)0, 1, 0, 0), ObisCodes.Mass3Logged);
        resolvers.put(new CodeKey(SelvomexMass4, (byte)0, 0, 0, 0), ObisCodes.Mass4);
        resolvers.put(new CodeKey(SelvomexMass4, (byte)0, 1, 0, 0), ObisCodes.Mass4Logged);

        resolvers.put(new CodeKey(Energy10, (byte)0, 0, 0, 0), ObisCodes.Temperature2Max);
        resolvers.put(new CodeKey(Energy11, (byte)0, 0, 0, 0), ObisCodes.Temperature2Min);

        // These entries extend the input series of Volume and Energy1 to fifth numbers 3 and 4, in
        // both plain and third-number-1 form.
        resolvers.put(new CodeKey(Volume, (byte)0, 0, 0, 3), ObisCodes.InputA2Volume);
        resolvers.put(new CodeKey(Volume, (byte)0, 1, 0, 3), ObisCodes.LoggedInputA2Volume);
        resolvers.put(new CodeKey(Energy1, (byte)0, 0, 0, 4), ObisCodes.InputB2Energy);
        resolvers.put(new CodeKey(Energy1, (byte)0, 1, 0, 4), ObisCodes.Energy9);
        resolvers.put(new CodeKey(Volume, (byte)0, 0, 0, 4), ObisCodes.InputB2Volume);
        resolvers.put(new CodeKey(Volume, (byte)0, 1, 0, 4), ObisCodes.Energy8);

        // With third number 1 and fourth numbers 1, 2 and 3, Energy1, Energy3 and Volume again
        // share one constant per fourth number. This mirrors the third-number-0 group above, but
        // with different constants.
        resolvers.put(new CodeKey(Energy1, (byte)0, 1, 1, 0), ObisCodes.InfoCodesWaterInfoBits);
        resolvers.put(new CodeKey(Energy3, (byte)0, 1, 1, 0), ObisCodes.InfoCodesWaterInfoBits);
        resolvers.put(new CodeKey(Volume, (byte)0, 1, 1, 0), ObisCodes.InfoCodesWaterInfoBits);

        resolvers.put(new CodeKey(Energy1, (byte)0, 1, 2, 0), ObisCodes.InfoColdEnvironment);
        resolvers.put(new CodeKey(Energy3, (byte)0, 1, 2, 0), ObisCodes.InfoColdEnvironment);
        resolvers.put(new CodeKey(Volume, (byte)0, 1, 2, 0), ObisCodes.InfoColdEnvironment);

        resolvers.put(new CodeKey(Energy1, (byte)0, 1, 3, 0), ObisCodes.InfoWarmEnvironment);
        resolvers.put(new CodeKey(Energy3, (byte)0, 1, 3, 0), ObisCodes.InfoWarmEnvironment);
        resolvers.put(new CodeKey(Volume, (byte)0, 1, 3, 0), ObisCodes.InfoWarmEnvironment);

        resolvers.put(new CodeKey(RelativeAmbientHumidity, (byte)0, 0, 0, 0), ObisCodes.CoefficientOfPerformanceLogged);
        resolvers.put(new CodeKey(ActualValveStatus, (byte)0, 0, 0, 0), ObisCodes.ActualValveStatus);

        // The noise, battery and analogue-input units each have only an all-zero entry. A key for
        // one of them with any non-zero number finds no entry in this method.
        resolvers.put(new CodeKey(AcousticNoise, (byte)0, 0, 0, 0), ObisCodes.NoiseLevel);
        resolvers.put(new CodeKey(AcousticNoiseLastDay, (byte)0, 0, 0, 0), ObisCodes.NoiseLevelLastDay);
        resolvers.put(new CodeKey(AcousticNoiseNonFiltered, (byte)0, 0, 0, 0), ObisCodes.NoiseLevelNonFiltered);
        resolvers.put(new CodeKey(RemainingBatteryLifeTime, (byte)0, 0, 0, 0), ObisCodes.RemainingBatteryLifeTime);

        resolvers.put(new CodeKey(AnalogueInput1, (byte)0, 0, 0, 0), ObisCodes.AcousticNoiseNonFiltered);
        resolvers.put(new CodeKey(AnalogueInput2, (byte)0, 0, 0, 0), ObisCodes.AnalogueInput2);
    }


    /**
     * BaseDecoder hook, called first from the constructor. Besides its direct puts, it calls
     * addEnergyUnits for ten unit codes and registerUnitCodes for two analogue-input units.
     */
    @Override
    protected void initBase() {
        // Fills the lookup table of data definitions.

        {
            // The Energy1 integers run -3 to 4, then 0 to 7, then -1, 0, -1, 0, then 5 to 8. That
            // is the same sequence, in the same order, that addEnergyUnits writes for its Wh, J,
            // MWh, GJ and cal runs: 24 definitions, all SignedDecimal with the flag true.
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy1, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy1, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy1, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy1, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy1, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 1, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy1, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 2, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy1, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 3, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy1, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 4, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy1, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy1, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 1, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy1, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 2, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy1, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 3, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy1, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 4, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy1, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 5, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy1, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 6, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy1, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 7, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy1, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy1, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy1, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy1, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy1, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 5, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy1, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 6, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy1, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 7, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy1, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 8, true));
            // Energy1ExtraDigit repeats the 24-integer Energy1 series exactly, then adds one more
            // definition with integer 4.
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy1ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy1ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy1ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy1ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy1ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 1, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy1ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 2, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy1ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 3, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy1ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 4, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy1ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy1ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 1, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy1ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 2, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy1ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 3, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy1ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 4, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy1ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 5, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy1ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 6, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy1ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 7, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy1ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy1ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy1ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy1ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy1ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 5, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy1ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 6, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy1ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 7, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy1ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 8, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy1ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 4, true));
            // Energy3 starts with the first 20 integers of the Energy1 series. It then has a run
            // of -3 to 0 before its 5 to 8 run.
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy3, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy3, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy3, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy3, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy3, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 1, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy3, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 2, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy3, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 3, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy3, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 4, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy3, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy3, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 1, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy3, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 2, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy3, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 3, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy3, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 4, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy3, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 5, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy3, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 6, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy3, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 7, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy3, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy3, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy3, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy3, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));

            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 5, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 6, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 7, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 8, true));
            // Energy3ExtraDigit has 45 definitions, the longest series for one unit in this
            // method. It holds -3 to 4 and 0 to 7 twice each, and -1 four times in a row.
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 1, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 2, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 3, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 4, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 1, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 2, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 3, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 4, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 5, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 6, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 7, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 5, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 6, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 7, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 8, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 4, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 1, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 2, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 3, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 4, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 1, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 2, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 3, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 4, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 5, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 6, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 7, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 5, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 6, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 7, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Energy3ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 4, true));

            // Volume is registered in four runs: -6 to 1 here, then -3 to 4 twice, then -3 to 0.
            // In this class the integer -6 appears only with Volume, VolumeReverse,
            // VolumeMoving24hPeriod, SelvomexVolume2, Volume1ExtraDigit, VolumeFlow and
            // VolumeFlow2.
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Volume, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -6, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Volume, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -5, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Volume, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -4, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Volume, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Volume, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Volume, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Volume, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Volume, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 1, true));
            // Energy1Reverse and PowerReverse each get a single run of -3 to 4. They lack the 0 to
            // 7 run and the shorter runs that Energy1 has.
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy1Reverse, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy1Reverse, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy1Reverse, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy1Reverse, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy1Reverse, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 1, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy1Reverse, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 2, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy1Reverse, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 3, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy1Reverse, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 4, true));

            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.PowerReverse, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.PowerReverse, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.PowerReverse, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.PowerReverse, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.PowerReverse, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 1, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.PowerReverse, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 2, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.PowerReverse, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 3, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.PowerReverse, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 4, true));

            // VolumeReverse starts with -6 to 1, the same span as Volume's first run. Later runs
            // add -3 to 0 three times, once in the order -2, -1, 0, -3.
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.VolumeReverse, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -6, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.VolumeReverse, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -5, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.VolumeReverse, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -4, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.VolumeReverse, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.VolumeReverse, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.VolumeReverse, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.VolumeReverse, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.VolumeReverse, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 1, true));

            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Volume, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Volume, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Volume, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Volume, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Volume, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 1, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Volume, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 2, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Volume, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 3, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Volume, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 4, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.VolumeReverse, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.VolumeReverse, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.VolumeReverse, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.VolumeReverse, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            // VolumeMoving24hPeriod gets -3 to 0 here, and the same four integers are registered
            // for it three more times in this method.
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.VolumeMoving24hPeriod, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.VolumeMoving24hPeriod, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.VolumeMoving24hPeriod, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.VolumeMoving24hPeriod, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));

            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Volume, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Volume, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Volume, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Volume, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Volume, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 1, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Volume, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 2, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Volume, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 3, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Volume, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 4, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.VolumeReverse, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.VolumeReverse, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.VolumeReverse, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.VolumeReverse, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.VolumeMoving24hPeriod, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.VolumeMoving24hPeriod, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.VolumeMoving24hPeriod, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.VolumeMoving24hPeriod, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));

            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Volume, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Volume, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Volume, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Volume, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.VolumeReverse, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.VolumeReverse, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.VolumeReverse, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.VolumeReverse, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.VolumeMoving24hPeriod, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.VolumeMoving24hPeriod, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.VolumeMoving24hPeriod, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.VolumeMoving24hPeriod, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            // These three continue the preceding run downward, so for this unit the integers span
            // -6 to 0 here, written as -3 to 0 and then -4, -5, -6.
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.VolumeMoving24hPeriod, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -4, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.VolumeMoving24hPeriod, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -5, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.VolumeMoving24hPeriod, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -6, true));
            // SelvomexVolume2 and Volume1ExtraDigit each take -6 to 1, eight definitions per unit,
            // matching Volume's first run.
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.SelvomexVolume2, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -6, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.SelvomexVolume2, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -5, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.SelvomexVolume2, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -4, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.SelvomexVolume2, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.SelvomexVolume2, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.SelvomexVolume2, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.SelvomexVolume2, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.SelvomexVolume2, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 1, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Volume1ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -6, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Volume1ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -5, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Volume1ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -4, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Volume1ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Volume1ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Volume1ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Volume1ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Volume1ExtraDigit, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 1, true));
            // The two heat units share one integer sequence, 2, 3, 4, -1, 0, 6, 7, -1, 0, 5, 6, 7,
            // 8, giving thirteen definitions each. Unlike the other runs it is not monotonic, so
            // no single offset relates position and integer.
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.HeatAMinusWithDiscount, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 2, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.HeatAMinusWithDiscount, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 3, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.HeatAMinusWithDiscount, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 4, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.HeatAMinusWithDiscount, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.HeatAMinusWithDiscount, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.HeatAMinusWithDiscount, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 6, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.HeatAMinusWithDiscount, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 7, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.HeatAMinusWithDiscount, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.HeatAMinusWithDiscount, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.HeatAMinusWithDiscount, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 5, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.HeatAMinusWithDiscount, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 6, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.HeatAMinusWithDiscount, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 7, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.HeatAMinusWithDiscount, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 8, true));

            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.HeatAPlusWithSurcharge, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 2, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.HeatAPlusWithSurcharge, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 3, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.HeatAPlusWithSurcharge, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 4, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.HeatAPlusWithSurcharge, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.HeatAPlusWithSurcharge, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.HeatAPlusWithSurcharge, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 6, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.HeatAPlusWithSurcharge, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 7, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.HeatAPlusWithSurcharge, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.HeatAPlusWithSurcharge, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.HeatAPlusWithSurcharge, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 5, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.HeatAPlusWithSurcharge, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 6, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.HeatAPlusWithSurcharge, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 7, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.HeatAPlusWithSurcharge, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 8, true));

            // OnTime and OperatingTime each have one definition, with integer 0.
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.OnTime, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));

            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.OperatingTime, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            // Power has -3 to 4, then 0 to 7, then -1, for 17 definitions. Power2 after it has
            // only -3 to 4 and -1, for 9.
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Power, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Power, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Power, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Power, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Power, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 1, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Power, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 2, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Power, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 3, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Power, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 4, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Power, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Power, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 1, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Power, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 2, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Power, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 3, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Power, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 4, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Power, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 5, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Power, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 6, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Power, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 7, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Power, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Power2, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Power2, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Power2, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Power2, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Power2, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 1, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Power2, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 2, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Power2, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 3, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Power2, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 4, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Power2, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            // VolumeFlow has -6 to 1, then -4 to 3, then -2, 0, -1. VolumeFlow2 has only the -6 to
            // 1 run.
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.VolumeFlow, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -6, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.VolumeFlow, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -5, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.VolumeFlow, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -4, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.VolumeFlow, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.VolumeFlow, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.VolumeFlow, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.VolumeFlow, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.VolumeFlow, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 1, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.VolumeFlow, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -4, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.VolumeFlow, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.VolumeFlow, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.VolumeFlow, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.VolumeFlow, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.VolumeFlow, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 1, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.VolumeFlow, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 2, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.VolumeFlow, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 3, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.VolumeFlow, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.VolumeFlow, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.VolumeFlow, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.VolumeFlow2, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -6, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.VolumeFlow2, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -5, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.VolumeFlow2, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -4, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.VolumeFlow2, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.VolumeFlow2, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.VolumeFlow2, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.VolumeFlow2, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.VolumeFlow2, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 1, true));

            // Each temperature unit here takes -3 to 0. FlowTemperature, FlowTemperatureAvg and
            // ReturnTemperature take it twice in succession, while ExternalTemperature takes it
            // once here and again after the statistics entries.
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.FlowTemperature, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.FlowTemperature, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.FlowTemperature, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.FlowTemperature, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.FlowTemperature, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.FlowTemperature, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.FlowTemperature, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.FlowTemperature, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.FlowTemperatureAvg, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.FlowTemperatureAvg, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.FlowTemperatureAvg, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.FlowTemperatureAvg, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.FlowTemperatureAvg, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.FlowTemperatureAvg, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.FlowTemperatureAvg, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.FlowTemperatureAvg, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.ReturnTemperature, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.ReturnTemperature, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.ReturnTemperature, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.ReturnTemperature, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.ReturnTemperature, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.ReturnTemperature, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.ReturnTemperature, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.ReturnTemperature, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.ExternalTemperature, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.ExternalTemperature, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.ExternalTemperature, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.ExternalTemperature, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            // SelvomexTemperature3 takes -3 to 0 once. SelvomexTemperature4, registered after the
            // braced block, has a single definition with -2.
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.SelvomexTemperature3, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.SelvomexTemperature3, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.SelvomexTemperature3, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.SelvomexTemperature3, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            // Among initBase's direct puts, PressureBar is the only unit given the text bar, the
            // same text registerUnitCodes uses for its pressure group.
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.PressureBar, "bar", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.PressureBar, "bar", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.PressureBar, "bar", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.PressureBar, "bar", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            // Variance and Skewness are the only definitions in this class with
            // NumberEncoding.FloatingPoint; both use integer 0.
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Variance, "", DataDefinition.ValueKind.Number, NumberEncoding.FloatingPoint, 0, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Skewness, "", DataDefinition.ValueKind.Number, NumberEncoding.FloatingPoint, 0, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.ExternalTemperature, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.ExternalTemperature, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.ExternalTemperature, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.ExternalTemperature, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            // ExternalTemperatureAvg gets -3 to 0 twice, eight definitions; ExternalTemperature's
            // second -3 to 0 run sits just before it.
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.ExternalTemperatureAvg, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.ExternalTemperatureAvg, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.ExternalTemperatureAvg, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.ExternalTemperatureAvg, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.ExternalTemperatureAvg, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.ExternalTemperatureAvg, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.ExternalTemperatureAvg, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.ExternalTemperatureAvg, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            // Temperature1Date and Temperature2Date are Date-kind definitions with SignedDecimal
            // encoding, while the other Date-kind entries in this method use UnsignedDecimal.
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Temperature1Date, "", DataDefinition.ValueKind.Date, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Temperature2Date, "", DataDefinition.ValueKind.Date, NumberEncoding.SignedDecimal, 0, true));

            // Energy8 and Energy9 are each registered twice with identical definitions, integer 0
            // and SignedDecimal.
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy8, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy8, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy9, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy9, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            // InfoCode has four identical UnsignedDecimal definitions with integer 0; InfoCodeXX3
            // has one of the same shape.
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.InfoCode, "", DataDefinition.ValueKind.Number, NumberEncoding.UnsignedDecimal, 0, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.InfoCode, "", DataDefinition.ValueKind.Number, NumberEncoding.UnsignedDecimal, 0, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.InfoCode, "", DataDefinition.ValueKind.Number, NumberEncoding.UnsignedDecimal, 0, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.InfoCode, "", DataDefinition.ValueKind.Number, NumberEncoding.UnsignedDecimal, 0, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.InfoCodeXX3, "", DataDefinition.ValueKind.Number, NumberEncoding.UnsignedDecimal, 0, true));
            // DateTypeG and the two time-point units are Date-kind, UnsignedDecimal, with integer
            // 0; their values are marked as dates rather than numbers.
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.DateTypeG, "", DataDefinition.ValueKind.Date, NumberEncoding.UnsignedDecimal, 0, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.TimePointAtMaxFlowOrMinFlow, "", DataDefinition.ValueKind.Date, NumberEncoding.UnsignedDecimal, 0, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.TimePointAtMaxPowerOrMinPower, "", DataDefinition.ValueKind.Date, NumberEncoding.UnsignedDecimal, 0, true));
            // MeterType is registered six times with identical Number, UnsignedDecimal, integer 0
            // definitions.
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.MeterType, "", DataDefinition.ValueKind.Number, NumberEncoding.UnsignedDecimal, 0, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.MeterType, "", DataDefinition.ValueKind.Number, NumberEncoding.UnsignedDecimal, 0, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.MeterType, "", DataDefinition.ValueKind.Number, NumberEncoding.UnsignedDecimal, 0, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.MeterType, "", DataDefinition.ValueKind.Number, NumberEncoding.UnsignedDecimal, 0, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.MeterType, "", DataDefinition.ValueKind.Number, NumberEncoding.UnsignedDecimal, 0, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.MeterType, "", DataDefinition.ValueKind.Number, NumberEncoding.UnsignedDecimal, 0, true));

            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.DeviceType, "", DataDefinition.ValueKind.Number, NumberEncoding.UnsignedDecimal, 0, true));
            // FabricationNo and EncodedOutputID are the only Text-kind definitions in this class
            // and the only ones with NumberEncoding.None.
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.FabricationNo, "", DataDefinition.ValueKind.Text, NumberEncoding.None, 0, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.CombinedType, "", DataDefinition.ValueKind.Number, NumberEncoding.UnsignedDecimal, 0, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.PipeDiameter, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            // ReturnTemperatureLimitLow is the only UnsignedDecimal definition in this class with
            // a non-zero integer, -2.
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.ReturnTemperatureLimitLow, "", DataDefinition.ValueKind.Number, NumberEncoding.UnsignedDecimal, -2, true));
            // In this class the last argument is false only for RepeaterStatus, SoftwareVersion,
            // EnergyConsumption, NetworkId, RepeaterList, TimeSinceLastReceivedFrame and
            // RfLevelLastReceivedFrame; every other definition passes true.
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.RepeaterStatus, "", DataDefinition.ValueKind.Raw, NumberEncoding.UnsignedDecimal, 0, false));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.SoftwareVersion, "", DataDefinition.ValueKind.Raw, NumberEncoding.UnsignedDecimal, 0, false));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.EnergyConsumption, "", DataDefinition.ValueKind.Raw, NumberEncoding.UnsignedDecimal, 0, false));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.NetworkId, "", DataDefinition.ValueKind.Raw, NumberEncoding.UnsignedDecimal, 0, false));
            // InstallationText is Raw like its neighbours but passes true, so Raw kind and a false
            // last argument do not always go together.
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.InstallationText, "", DataDefinition.ValueKind.Raw, NumberEncoding.UnsignedDecimal, 0, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.RepeaterListCapacity, "", DataDefinition.ValueKind.Number, NumberEncoding.UnsignedDecimal, 0, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.RepeaterListCapacity, "", DataDefinition.ValueKind.Number, NumberEncoding.UnsignedDecimal, 0, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.RepeaterListRevision, "", DataDefinition.ValueKind.Number, NumberEncoding.UnsignedDecimal, 0, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.RepeaterList, "", DataDefinition.ValueKind.Raw, NumberEncoding.UnsignedDecimal, 0, false));
            // TimeSinceLastReceivedFrame is Number kind yet passes false, which shows the flag is
            // independent of the value kind. It is registered twice identically.
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.TimeSinceLastReceivedFrame, "", DataDefinition.ValueKind.Number, NumberEncoding.UnsignedDecimal, 0, false));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.TimeSinceLastReceivedFrame, "", DataDefinition.ValueKind.Number, NumberEncoding.UnsignedDecimal, 0, false));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.RfLevelLastReceivedFrame, "", DataDefinition.ValueKind.Raw, NumberEncoding.UnsignedDecimal, 0, false));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.HitRate, "", DataDefinition.ValueKind.Number, NumberEncoding.UnsignedDecimal, 0, true));
            // Mass and the three SelvomexMass units each take -3 to 4, eight definitions per unit
            // and 32 in all, every one SignedDecimal with the flag true.
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Mass, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Mass, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Mass, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Mass, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Mass, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 1, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Mass, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 2, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Mass, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 3, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.Mass, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 4, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.SelvomexMass2, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.SelvomexMass2, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.SelvomexMass2, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.SelvomexMass2, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.SelvomexMass2, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 1, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.SelvomexMass2, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 2, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.SelvomexMass2, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 3, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.SelvomexMass2, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 4, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.SelvomexMass3, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.SelvomexMass3, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.SelvomexMass3, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.SelvomexMass3, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.SelvomexMass3, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 1, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.SelvomexMass3, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 2, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.SelvomexMass3, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 3, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.SelvomexMass3, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 4, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.SelvomexMass4, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.SelvomexMass4, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.SelvomexMass4, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.SelvomexMass4, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.SelvomexMass4, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 1, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.SelvomexMass4, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 2, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.SelvomexMass4, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 3, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.SelvomexMass4, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 4, true));
            // Energy10 and Energy11 each have one definition with integer 0, like Energy8 and
            // Energy9 above.
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy10, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteBuffer.wrap(new byte[]{}), new DataDefinition(Unit.Energy11, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.RelativeAmbientHumidity, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
            infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.EncodedOutputID, "", DataDefinition.ValueKind.Text, NumberEncoding.None, 0, true));


            // Ten codes are each paired with their own Unit. Each call adds 24 keys ending in its
            // code, 240 keys in total, and because the final byte differs between calls, no two
            // calls produce the same key. Example: 0x05 with Energy6 adds {133, 255, 5} with text
            // Wh and integer 2.
            addEnergyUnits((byte) 0x01, Unit.Energy2);
            addEnergyUnits((byte) 0x03, Unit.Energy4);
            addEnergyUnits((byte) 0x04, Unit.Energy5);
            addEnergyUnits((byte) 0x05, Unit.Energy6);
            addEnergyUnits((byte) 0x06, Unit.Energy7);
            // The codes jump from 0x06 to 0x24, that is from 6 to 36 in decimal. Every code is
            // below 128, so the (byte) cast leaves its value unchanged.
            addEnergyUnits((byte) 0x24, Unit.Energy12);
            addEnergyUnits((byte) 0x25, Unit.Energy13);
            addEnergyUnits((byte) 0x26, Unit.Energy14);
            addEnergyUnits((byte) 0x27, Unit.Energy15);
            addEnergyUnits((byte) 0x28, Unit.Energy16);
        }

        // These puts sit after the braced block. The block declares no local variables, so being
        // inside or outside it makes no difference to what is stored.
        infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.SelvomexTemperature4, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
        // CoefficientOfPerformance takes integer -1 and TemperatureDifferenceK takes -2, each as
        // its only definition.
        infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.CoefficientOfPerformance, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
        infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.TemperatureDifferenceK, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
        infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.ActualValveStatus, "", DataDefinition.ValueKind.Number, NumberEncoding.UnsignedDecimal, 0, true));
        infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.InfoColdEnvironment, "", DataDefinition.ValueKind.Number, NumberEncoding.UnsignedDecimal, 0, true));
        infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.InfoWarmEnvironment, "", DataDefinition.ValueKind.Number, NumberEncoding.UnsignedDecimal, 0, true));

        // InfoWaterMeterFull, the acoustic-noise units and CheckValueInfo are UnsignedDecimal with
        // integer 0. RemainingBatteryLifeTime, between them, is SignedDecimal.
        infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.InfoWaterMeterFull, "", DataDefinition.ValueKind.Number, NumberEncoding.UnsignedDecimal, 0, true));
        infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.RemainingBatteryLifeTime, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
        infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.AcousticNoise, "", DataDefinition.ValueKind.Number, NumberEncoding.UnsignedDecimal, 0, true));
        infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.AcousticNoiseLastDay, "", DataDefinition.ValueKind.Number, NumberEncoding.UnsignedDecimal, 0, true));
        infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.AcousticNoiseNonFiltered, "", DataDefinition.ValueKind.Number, NumberEncoding.UnsignedDecimal, 0, true));
        infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.CheckValueInfo, "", DataDefinition.ValueKind.Number, NumberEncoding.UnsignedDecimal, 0, true));

        // This is the fourth -3 to 0 run registered for VolumeMoving24hPeriod in this method.
        infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.VolumeMoving24hPeriod, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
        infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.VolumeMoving24hPeriod, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
        infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.VolumeMoving24hPeriod, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
        infoByKey.put(ByteConverter.hexToBuffer(""), new DataDefinition(Unit.VolumeMoving24hPeriod, "", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));

        // Each registerUnitCodes call adds 36 definitions for the given Unit: nine text groups of
        // four, with the integer running -3 to 0 inside every group.
        registerUnitCodes("", Unit.AnalogueInput1);
        // Adds the same 36 definitions for AnalogueInput2; only the Unit and the code argument
        // differ from the call above.
        registerUnitCodes("", Unit.AnalogueInput2);
    }


    // Registers the unit-code entries that map encoded byte sequences to their data definitions.

    private void registerUnitCodes(String code, Unit u) {
        // Relative humidity
        infoByKey.put(ByteConverter.bufferFromHex("FB 9A F4 FF " + code), new DataDefinition(u, "%RH", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -3, true));
        // Each key text is a fixed hex prefix, a space, then code, and the joined text is turned
        // into a buffer by ByteConverter.bufferFromHex, so code should be hex text in the same
        // spaced form. In this group the two keys with an extra F4 before FF take -3 and -2.
        infoByKey.put(ByteConverter.bufferFromHex("FB 9B F4 FF " + code), new DataDefinition(u, "%RH", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -2, true));
        // FB 9A FF differs from the FB 9A F4 FF prefix only by the missing F4, and the two map to
        // different integers, -1 here and -3 there.
        infoByKey.put(ByteConverter.bufferFromHex("FB 9A FF " + code), new DataDefinition(u, "%RH", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -1, true));
        // FB 9B FF completes the group: 9A and 9B alternate across the four keys while the
        // presence of F4 splits them into two pairs.
        infoByKey.put(ByteConverter.bufferFromHex("FB 9B FF " + code), new DataDefinition(u, "%RH", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, 0, true));

        // Pressure
        infoByKey.put(ByteConverter.bufferFromHex("E8 FF " + code), new DataDefinition(u, "bar", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -3, true));
        // Pressure keys step the first byte through E8, E9, EA, EB, and the integer steps with it
        // as the byte value minus 235. E9 is 233, giving -2.
        infoByKey.put(ByteConverter.bufferFromHex("E9 FF " + code), new DataDefinition(u, "bar", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -2, true));
        infoByKey.put(ByteConverter.bufferFromHex("EA FF " + code), new DataDefinition(u, "bar", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -1, true));
        // EB is 235 and gives 0, the top of the group. The text bar is the same one initBase uses
        // for PressureBar.
        infoByKey.put(ByteConverter.bufferFromHex("EB FF " + code), new DataDefinition(u, "bar", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, 0, true));

        // Temperature
        infoByKey.put(ByteConverter.bufferFromHex("E4 FF " + code), new DataDefinition(u, "C", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -3, true));
        // Temperature first bytes E4 to E7 sit just below the pressure range E8 to EB and use the
        // same -3 to 0 steps. The integer is the byte value minus 231, so E5 (229) gives -2.
        infoByKey.put(ByteConverter.bufferFromHex("E5 FF " + code), new DataDefinition(u, "C", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -2, true));
        infoByKey.put(ByteConverter.bufferFromHex("E6 FF " + code), new DataDefinition(u, "C", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -1, true));
        // E7 is 231 and gives 0. Temperature, pressure and the three-byte humidity keys share the
        // two-byte FF-terminated shape before code, told apart by their leading bytes.
        infoByKey.put(ByteConverter.bufferFromHex("E7 FF " + code), new DataDefinition(u, "C", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, 0, true));

        // Mass moisture content
        infoByKey.put(ByteConverter.bufferFromHex("98 F3 AE FF " + code), new DataDefinition(u, "g/kg", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -3, true));
        // Moisture keys share the F3 AE FF tail and step the first byte from 98 to 9B. 99 is 153
        // and gives -2, so the integer is the first byte minus 155.
        infoByKey.put(ByteConverter.bufferFromHex("99 F3 AE FF " + code), new DataDefinition(u, "g/kg", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -2, true));
        infoByKey.put(ByteConverter.bufferFromHex("9A F3 AE FF " + code), new DataDefinition(u, "g/kg", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -1, true));
        infoByKey.put(ByteConverter.bufferFromHex("9B F3 AE FF " + code), new DataDefinition(u, "g/kg", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, 0, true));

        // kJ/kg
        infoByKey.put(ByteConverter.bufferFromHex("88 AE FF " + code), new DataDefinition(u, "kJ/kg", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -3, true));
        // kJ/kg keys are one byte shorter, ending AE FF without F3, and step the first byte from
        // 88 to 8B. 89 is 137 and gives -2, so the integer is the first byte minus 139.
        infoByKey.put(ByteConverter.bufferFromHex("89 AE FF " + code), new DataDefinition(u, "kJ/kg", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -2, true));
        infoByKey.put(ByteConverter.bufferFromHex("8A AE FF " + code), new DataDefinition(u, "kJ/kg", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -1, true));
        infoByKey.put(ByteConverter.bufferFromHex("8B AE FF " + code), new DataDefinition(u, "kJ/kg", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, 0, true));

        // No unit
        infoByKey.put(ByteConverter.bufferFromHex("FD BA F3 FF " + code), new DataDefinition(u, "", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -3, true));
        // In this group the third byte steps F3, F4, F5, F6 with integers -3 to 0, so F4 (244)
        // gives -2; all four keys share the FD BA start.
        infoByKey.put(ByteConverter.bufferFromHex("FD BA F4 FF " + code), new DataDefinition(u, "", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -2, true));
        infoByKey.put(ByteConverter.bufferFromHex("FD BA F5 FF " + code), new DataDefinition(u, "", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -1, true));
        infoByKey.put(ByteConverter.bufferFromHex("FD BA F6 FF " + code), new DataDefinition(u, "", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, 0, true));

        // % oxygen concentration
        infoByKey.put(ByteConverter.bufferFromHex("FF F4 80 FF " + code), new DataDefinition(u, "%O2", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -3, true));
        // The %O2, m/s and pH groups share the FF F4 ... FF frame and are told apart only by the
        // third byte: 80 to 83, 84 to 87 and 88 to 8B. Here 81 gives -2.
        infoByKey.put(ByteConverter.bufferFromHex("FF F4 81 FF " + code), new DataDefinition(u, "%O2", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -2, true));
        infoByKey.put(ByteConverter.bufferFromHex("FF F4 82 FF " + code), new DataDefinition(u, "%O2", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -1, true));
        infoByKey.put(ByteConverter.bufferFromHex("FF F4 83 FF " + code), new DataDefinition(u, "%O2", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, 0, true));

        // m/s
        infoByKey.put(ByteConverter.bufferFromHex("FF F4 84 FF " + code), new DataDefinition(u, "m/s", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -3, true));
        // Within this frame the integer is ((third byte - 0x80) mod 4) - 3. For 85 that is (5 mod
        // 4) - 3 = -2, and for 84 it is 0 - 3 = -3.
        infoByKey.put(ByteConverter.bufferFromHex("FF F4 85 FF " + code), new DataDefinition(u, "m/s", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -2, true));
        infoByKey.put(ByteConverter.bufferFromHex("FF F4 86 FF " + code), new DataDefinition(u, "m/s", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -1, true));
        infoByKey.put(ByteConverter.bufferFromHex("FF F4 87 FF " + code), new DataDefinition(u, "m/s", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, 0, true));

        // pH
        infoByKey.put(ByteConverter.bufferFromHex("FF F4 88 FF " + code), new DataDefinition(u, "pH", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -3, true));
        // pH closes the run at 8B. A new group in this frame would need third bytes from 8C upward
        // to avoid reusing one of these twelve keys.
        infoByKey.put(ByteConverter.bufferFromHex("FF F4 89 FF " + code), new DataDefinition(u, "pH", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -2, true));
        infoByKey.put(ByteConverter.bufferFromHex("FF F4 8A FF " + code), new DataDefinition(u, "pH", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -1, true));
        infoByKey.put(ByteConverter.bufferFromHex("FF F4 8B FF " + code), new DataDefinition(u, "pH", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, 0, true));
    }

    /**
     * Returns the incoming key as it is. The DeviceType argument is never read, so a caller gets
     * back the same CodeKey object it passed in, for every device type, and this class does no
     * device-specific key remapping.
     */
    @Override
    protected CodeKey buildKey(CodeKey k, DeviceType t) {
        return k;
    }
}
