/*
 * Builds two lookup tables for a subclass of BaseDecoder. initBase fills the inherited infoByKey
 * map, tying each hex byte sequence to a DataDefinition that fixes a Unit, a unit label and an
 * integer that steps by one from key to key within each group. initExtended then uses
 * registerResolver to tie a meter-type group, a Unit and three integer selectors to an ObisCodes
 * value. The Unit chosen by the first table is the same enum the second table keys on.
 * initStandard adds nothing.
 */
package app.energy.units;

import f.b.b.match.ObisCodes;
import meter.base.ByteConverter;
import meter.decode.values.DataDefinition;
import meter.decode.values.NumberEncoding;
import meter.decode.values.Unit;

/**
 * Declares no fields of its own; all three overrides write only to inherited members, either
 * infoByKey or whatever registerResolver stores.
 */
public class HeatMeterObisMap extends BaseDecoder
{
    /**
     * Every entry built here uses ValueKind.Number, NumberEncoding.SignedDecimal and true as its
     * last argument, so only the Unit, the label and the integer vary. The keys are all distinct
     * across the method, so no put replaces an earlier one.
     */
    @Override
    protected void initBase() {
        // Joule group: single-byte keys 08 to 0F give integers 0 to 7, one step per key, so 0B
        // maps to Energy1 in J with 3.
        infoByKey.put(ByteConverter.hexToBuffer("08"), new DataDefinition(Unit.Energy1, "J", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
        infoByKey.put(ByteConverter.hexToBuffer("09"), new DataDefinition(Unit.Energy1, "J", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 1, true));
        infoByKey.put(ByteConverter.hexToBuffer("0A"), new DataDefinition(Unit.Energy1, "J", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 2, true));
        infoByKey.put(ByteConverter.hexToBuffer("0B"), new DataDefinition(Unit.Energy1, "J", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 3, true));
        infoByKey.put(ByteConverter.hexToBuffer("0C"), new DataDefinition(Unit.Energy1, "J", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 4, true));
        infoByKey.put(ByteConverter.hexToBuffer("0D"), new DataDefinition(Unit.Energy1, "J", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 5, true));
        infoByKey.put(ByteConverter.hexToBuffer("0E"), new DataDefinition(Unit.Energy1, "J", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 6, true));
        infoByKey.put(ByteConverter.hexToBuffer("0F"), new DataDefinition(Unit.Energy1, "J", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 7, true));

        // The FB-prefixed keys carry on past the single-byte run: FB 08 gives 8 and FB 09 gives 9,
        // after 0F gave 7.
        infoByKey.put(ByteConverter.hexToBuffer("FB 08"), new DataDefinition(Unit.Energy1, "J", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 8, true));
        infoByKey.put(ByteConverter.hexToBuffer("FB 09"), new DataDefinition(Unit.Energy1, "J", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 9, true));
        // The three-byte keys FB 88 7D and FB 89 7D give 11 and 12, with the same Unit and label
        // as the keys above.
        infoByKey.put(ByteConverter.hexToBuffer("FB 88 7D"), new DataDefinition(Unit.Energy1, "J", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 11, true));
        infoByKey.put(ByteConverter.hexToBuffer("FB 89 7D"), new DataDefinition(Unit.Energy1, "J", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 12, true));

        // Reverse energy
        infoByKey.put(ByteConverter.hexToBuffer("88 3C"), new DataDefinition(Unit.Energy1Reverse, "J", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
        // Reverse joule keys 88 3C to 8F 3C take the same integers 0 to 7 as 08 to 0F, but with
        // Unit.Energy1Reverse. Because the label stays J, direction is carried only by the Unit.
        infoByKey.put(ByteConverter.hexToBuffer("89 3C"), new DataDefinition(Unit.Energy1Reverse, "J", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 1, true));
        infoByKey.put(ByteConverter.hexToBuffer("8A 3C"), new DataDefinition(Unit.Energy1Reverse, "J", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 2, true));
        infoByKey.put(ByteConverter.hexToBuffer("8B 3C"), new DataDefinition(Unit.Energy1Reverse, "J", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 3, true));
        infoByKey.put(ByteConverter.hexToBuffer("8C 3C"), new DataDefinition(Unit.Energy1Reverse, "J", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 4, true));
        infoByKey.put(ByteConverter.hexToBuffer("8D 3C"), new DataDefinition(Unit.Energy1Reverse, "J", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 5, true));
        infoByKey.put(ByteConverter.hexToBuffer("8E 3C"), new DataDefinition(Unit.Energy1Reverse, "J", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 6, true));
        infoByKey.put(ByteConverter.hexToBuffer("8F 3C"), new DataDefinition(Unit.Energy1Reverse, "J", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 7, true));

        // FB 88 3C and FB 89 3C continue with 8 and 9, matching FB 08 and FB 09 above.
        infoByKey.put(ByteConverter.hexToBuffer("FB 88 3C"), new DataDefinition(Unit.Energy1Reverse, "J", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 8, true));
        infoByKey.put(ByteConverter.hexToBuffer("FB 89 3C"), new DataDefinition(Unit.Energy1Reverse, "J", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 9, true));
        // These four-byte keys give 11 and 12 for reverse joules, matching the three-byte forward
        // keys FB 88 7D and FB 89 7D.
        infoByKey.put(ByteConverter.hexToBuffer("FB 88 FD 3C"), new DataDefinition(Unit.Energy1Reverse, "J", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 11, true));
        infoByKey.put(ByteConverter.hexToBuffer("FB 89 FD 3C"), new DataDefinition(Unit.Energy1Reverse, "J", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 12, true));

        // Energy
        infoByKey.put(ByteConverter.hexToBuffer("00"), new DataDefinition(Unit.Energy1, "Wh", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
        // Watt-hour group: keys 00 to 07 give -3 to 4, so here the integer is the key value minus
        // 3. For example, 03 gives 0 and 05 gives 2.
        infoByKey.put(ByteConverter.hexToBuffer("01"), new DataDefinition(Unit.Energy1, "Wh", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
        infoByKey.put(ByteConverter.hexToBuffer("02"), new DataDefinition(Unit.Energy1, "Wh", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
        infoByKey.put(ByteConverter.hexToBuffer("03"), new DataDefinition(Unit.Energy1, "Wh", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
        infoByKey.put(ByteConverter.hexToBuffer("04"), new DataDefinition(Unit.Energy1, "Wh", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 1, true));
        infoByKey.put(ByteConverter.hexToBuffer("05"), new DataDefinition(Unit.Energy1, "Wh", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 2, true));
        infoByKey.put(ByteConverter.hexToBuffer("06"), new DataDefinition(Unit.Energy1, "Wh", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 3, true));
        infoByKey.put(ByteConverter.hexToBuffer("07"), new DataDefinition(Unit.Energy1, "Wh", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 4, true));

        // FB 00 and FB 01 continue with 5 and 6 after 07 gave 4, and FB 80 7D and FB 81 7D give 8
        // and 9.
        infoByKey.put(ByteConverter.hexToBuffer("FB 00"), new DataDefinition(Unit.Energy1, "Wh", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 5, true));
        infoByKey.put(ByteConverter.hexToBuffer("FB 01"), new DataDefinition(Unit.Energy1, "Wh", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 6, true));
        infoByKey.put(ByteConverter.hexToBuffer("FB 80 7D"), new DataDefinition(Unit.Energy1, "Wh", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 8, true));
        infoByKey.put(ByteConverter.hexToBuffer("FB 81 7D"), new DataDefinition(Unit.Energy1, "Wh", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 9, true));

        // Reverse energy
        infoByKey.put(ByteConverter.hexToBuffer("80 3C"), new DataDefinition(Unit.Energy1Reverse, "Wh", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
        // Reverse watt-hour keys 80 3C to 87 3C mirror 00 to 07 with the same -3 to 4, but under
        // Unit.Energy1Reverse.
        infoByKey.put(ByteConverter.hexToBuffer("81 3C"), new DataDefinition(Unit.Energy1Reverse, "Wh", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
        infoByKey.put(ByteConverter.hexToBuffer("82 3C"), new DataDefinition(Unit.Energy1Reverse, "Wh", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
        infoByKey.put(ByteConverter.hexToBuffer("83 3C"), new DataDefinition(Unit.Energy1Reverse, "Wh", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
        infoByKey.put(ByteConverter.hexToBuffer("84 3C"), new DataDefinition(Unit.Energy1Reverse, "Wh", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 1, true));
        infoByKey.put(ByteConverter.hexToBuffer("85 3C"), new DataDefinition(Unit.Energy1Reverse, "Wh", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 2, true));
        infoByKey.put(ByteConverter.hexToBuffer("86 3C"), new DataDefinition(Unit.Energy1Reverse, "Wh", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 3, true));
        infoByKey.put(ByteConverter.hexToBuffer("87 3C"), new DataDefinition(Unit.Energy1Reverse, "Wh", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 4, true));

        // FB 80 3C, FB 81 3C and the four-byte FD forms give 5, 6, 8 and 9, matching their forward
        // Wh counterparts.
        infoByKey.put(ByteConverter.hexToBuffer("FB 80 3C"), new DataDefinition(Unit.Energy1Reverse, "Wh", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 5, true));
        infoByKey.put(ByteConverter.hexToBuffer("FB 81 3C"), new DataDefinition(Unit.Energy1Reverse, "Wh", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 6, true));
        infoByKey.put(ByteConverter.hexToBuffer("FB 80 FD 3C"), new DataDefinition(Unit.Energy1Reverse, "Wh", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 8, true));
        infoByKey.put(ByteConverter.hexToBuffer("FB 81 FD 3C"), new DataDefinition(Unit.Energy1Reverse, "Wh", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 9, true));

        // Temperatures
        infoByKey.put(ByteConverter.hexToBuffer("58"), new DataDefinition(Unit.FlowTemperature, "C", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
        // Flow temperature keys 58 to 5B give -3 to 0 in C, so 59 gives -2.
        infoByKey.put(ByteConverter.hexToBuffer("59"), new DataDefinition(Unit.FlowTemperature, "C", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
        infoByKey.put(ByteConverter.hexToBuffer("5A"), new DataDefinition(Unit.FlowTemperature, "C", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
        infoByKey.put(ByteConverter.hexToBuffer("5B"), new DataDefinition(Unit.FlowTemperature, "C", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));

        // Return Temperatures
        infoByKey.put(ByteConverter.hexToBuffer("5C"), new DataDefinition(Unit.ReturnTemperature, "C", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
        // Return temperature uses the next four keys, 5C to 5F, with the same -3 to 0 run. Only
        // the Unit tells the two temperature groups apart.
        infoByKey.put(ByteConverter.hexToBuffer("5D"), new DataDefinition(Unit.ReturnTemperature, "C", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
        infoByKey.put(ByteConverter.hexToBuffer("5E"), new DataDefinition(Unit.ReturnTemperature, "C", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
        infoByKey.put(ByteConverter.hexToBuffer("5F"), new DataDefinition(Unit.ReturnTemperature, "C", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));

        // Volume
        infoByKey.put(ByteConverter.hexToBuffer("10"), new DataDefinition(Unit.Volume, "m3", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -6, true));
        // Volume keys 10 to 17 give -6 to 1 in m3, so 16 gives 0.
        infoByKey.put(ByteConverter.hexToBuffer("11"), new DataDefinition(Unit.Volume, "m3", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -5, true));
        infoByKey.put(ByteConverter.hexToBuffer("12"), new DataDefinition(Unit.Volume, "m3", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -4, true));
        infoByKey.put(ByteConverter.hexToBuffer("13"), new DataDefinition(Unit.Volume, "m3", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
        infoByKey.put(ByteConverter.hexToBuffer("14"), new DataDefinition(Unit.Volume, "m3", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
        infoByKey.put(ByteConverter.hexToBuffer("15"), new DataDefinition(Unit.Volume, "m3", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
        infoByKey.put(ByteConverter.hexToBuffer("16"), new DataDefinition(Unit.Volume, "m3", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
        infoByKey.put(ByteConverter.hexToBuffer("17"), new DataDefinition(Unit.Volume, "m3", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 1, true));

        // Two-byte volume keys ending in 7D start three steps higher: 90 7D gives -3, the same as
        // the single-byte key 13, and 97 7D gives 4.
        infoByKey.put(ByteConverter.hexToBuffer("90 7D"), new DataDefinition(Unit.Volume, "m3", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
        infoByKey.put(ByteConverter.hexToBuffer("91 7D"), new DataDefinition(Unit.Volume, "m3", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
        infoByKey.put(ByteConverter.hexToBuffer("92 7D"), new DataDefinition(Unit.Volume, "m3", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
        infoByKey.put(ByteConverter.hexToBuffer("93 7D"), new DataDefinition(Unit.Volume, "m3", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
        infoByKey.put(ByteConverter.hexToBuffer("94 7D"), new DataDefinition(Unit.Volume, "m3", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 1, true));
        infoByKey.put(ByteConverter.hexToBuffer("95 7D"), new DataDefinition(Unit.Volume, "m3", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 2, true));
        infoByKey.put(ByteConverter.hexToBuffer("96 7D"), new DataDefinition(Unit.Volume, "m3", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 3, true));
        infoByKey.put(ByteConverter.hexToBuffer("97 7D"), new DataDefinition(Unit.Volume, "m3", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 4, true));

        // Flow
        infoByKey.put(ByteConverter.hexToBuffer("38"), new DataDefinition(Unit.VolumeFlow, "m3/h", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -6, true));
        // Flow keys 38 to 3F give -6 to 1 in m3/h, the same run as the volume keys 10 to 17, but
        // under Unit.VolumeFlow.
        infoByKey.put(ByteConverter.hexToBuffer("39"), new DataDefinition(Unit.VolumeFlow, "m3/h", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -5, true));
        infoByKey.put(ByteConverter.hexToBuffer("3A"), new DataDefinition(Unit.VolumeFlow, "m3/h", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -4, true));
        infoByKey.put(ByteConverter.hexToBuffer("3B"), new DataDefinition(Unit.VolumeFlow, "m3/h", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
        infoByKey.put(ByteConverter.hexToBuffer("3C"), new DataDefinition(Unit.VolumeFlow, "m3/h", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
        infoByKey.put(ByteConverter.hexToBuffer("3D"), new DataDefinition(Unit.VolumeFlow, "m3/h", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
        infoByKey.put(ByteConverter.hexToBuffer("3E"), new DataDefinition(Unit.VolumeFlow, "m3/h", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
        infoByKey.put(ByteConverter.hexToBuffer("3F"), new DataDefinition(Unit.VolumeFlow, "m3/h", DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 1, true));
    }

    /**
     * Adds no entries, so this class puts its data only through initBase and initExtended.
     */
    @Override
    protected void initStandard() {
    }

    /**
     * Each registerResolver call pairs a meter-type group and a Unit with a byte and three ints,
     * then names the ObisCodes value to use. In every call here the byte and the last int are 0. A
     * second int of 1 picks the Logged variant, and for combinedTypes a third int of 1 moves
     * Energy1 from Energy1 to Energy3.
     */
    @Override
    protected void initExtended() {
        // Water groups get volume and flow: Volume resolves to Volume1, or to LoggedVolume1 when
        // the second int is 1.
        registerResolver(waterMeterTypes, Unit.Volume, (byte)0, 0, 0, 0, ObisCodes.Volume1);
        registerResolver(waterMeterTypes, Unit.Volume, (byte)0, 1, 0, 0, ObisCodes.LoggedVolume1);
        // VolumeFlow is resolved only for waterMeterTypes in this method.
        registerResolver(waterMeterTypes, Unit.VolumeFlow, (byte)0, 0, 0, 0, ObisCodes.Flow1);

        // Heat and combined groups both map forward Energy1 to Energy1, or to LoggedEnergy1 when
        // the second int is 1. Because registrations are per group, each mapping is written once
        // for each group.
        registerResolver(heatMeterTypes, Unit.Energy1, (byte)0, 0, 0, 0, ObisCodes.Energy1);
        registerResolver(combinedTypes, Unit.Energy1, (byte)0, 0, 0, 0, ObisCodes.Energy1);
        registerResolver(heatMeterTypes, Unit.Energy1, (byte)0, 1, 0, 0, ObisCodes.LoggedEnergy1);
        registerResolver(combinedTypes, Unit.Energy1, (byte)0, 1, 0, 0, ObisCodes.LoggedEnergy1);

        // Cooling meters map their Energy1 Unit to Energy3, and combined meters send
        // Energy1Reverse there too. Both of these energy paths end on the same OBIS value.
        registerResolver(coolingMeterTypes, Unit.Energy1, (byte)0, 0, 0, 0, ObisCodes.Energy3);
        registerResolver(combinedTypes, Unit.Energy1Reverse, (byte)0, 0, 0, 0, ObisCodes.Energy3);

        // For combinedTypes, Energy1 with a third int of 1 also resolves to Energy3, and with both
        // the second and third ints at 1 it resolves to LoggedEnergy3. With a third int of 0, the
        // same Unit gives Energy1 instead.
        registerResolver(combinedTypes, Unit.Energy1, (byte)0, 0, 1, 0, ObisCodes.Energy3);
        registerResolver(coolingMeterTypes, Unit.Energy1, (byte)0, 1, 0, 0, ObisCodes.LoggedEnergy3);
        registerResolver(combinedTypes, Unit.Energy1Reverse, (byte)0, 1, 0, 0, ObisCodes.LoggedEnergy3);
        registerResolver(combinedTypes, Unit.Energy1, (byte)0, 1, 1, 0, ObisCodes.LoggedEnergy3);

        // Temperatures are registered for heatOrCoolingTypes alone, mapping FlowTemperature to
        // FlowTemp1 and ReturnTemperature to ReturnTemp1. No logged variant is registered for
        // either.
        registerResolver(heatOrCoolingTypes, Unit.FlowTemperature, (byte)0, 0, 0, 0,  ObisCodes.FlowTemp1);
        registerResolver(heatOrCoolingTypes, Unit.ReturnTemperature, (byte)0, 0, 0, 0,  ObisCodes.ReturnTemp1);
    }
}
