package app.energy.units;

import meter.base.ByteConverter;
import app.telegram.decode.DeviceType;
import meter.decode.values.DataDefinition;
import meter.decode.values.NumberEncoding;
import meter.decode.values.Unit;
import f.b.b.match.CodeKey;

// Registers the unit-code entries that map encoded byte sequences to their data definitions.
class EnergyUnitParser extends BaseDecoder {

    /**
     * Adds 36 entries, each keyed by a fixed byte prefix followed by code, all tagged with u and
     * read as SignedDecimal numbers. Code is appended after a space, so it has to be hex bytes
     * that bufferFromHex can parse along with the prefix.
     */
    private void registerUnitCodes(String code, Unit u) {
        // Relative humidity
        infoByKey.put(ByteConverter.bufferFromHex("FB 9A F4 FF " + code), new DataDefinition(u, "%RH", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -3, true));
        // The extra F4 byte lowers the fifth argument by two against the shorter keys below: FB 9A
        // F4 FF gives -3, while FB 9A FF gives -1.
        infoByKey.put(ByteConverter.bufferFromHex("FB 9B F4 FF " + code), new DataDefinition(u, "%RH", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -2, true));
        // In each group the fifth argument rises by one for each step in the varying byte, ending
        // at 0 on the highest key.
        infoByKey.put(ByteConverter.bufferFromHex("FB 9A FF " + code), new DataDefinition(u, "%RH", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -1, true));
        infoByKey.put(ByteConverter.bufferFromHex("FB 9B FF " + code), new DataDefinition(u, "%RH", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, 0, true));

        // Pressure
        infoByKey.put(ByteConverter.bufferFromHex("E8 FF " + code), new DataDefinition(u, "bar", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -3, true));
        // For E8 to EB, the low two bits of the first byte minus 3 give the fifth argument: E9
        // ends in 01, so -2. Temperature, moisture and kJ/kg follow the same rule.
        infoByKey.put(ByteConverter.bufferFromHex("E9 FF " + code), new DataDefinition(u, "bar", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -2, true));
        infoByKey.put(ByteConverter.bufferFromHex("EA FF " + code), new DataDefinition(u, "bar", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -1, true));
        infoByKey.put(ByteConverter.bufferFromHex("EB FF " + code), new DataDefinition(u, "bar", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, 0, true));

        // Temperature
        infoByKey.put(ByteConverter.bufferFromHex("E4 FF " + code), new DataDefinition(u, "C", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -3, true));
        infoByKey.put(ByteConverter.bufferFromHex("E5 FF " + code), new DataDefinition(u, "C", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -2, true));
        infoByKey.put(ByteConverter.bufferFromHex("E6 FF " + code), new DataDefinition(u, "C", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -1, true));
        infoByKey.put(ByteConverter.bufferFromHex("E7 FF " + code), new DataDefinition(u, "C", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, 0, true));

        // Mass moisture content
        infoByKey.put(ByteConverter.bufferFromHex("98 F3 AE FF " + code), new DataDefinition(u, "g/kg", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -3, true));
        infoByKey.put(ByteConverter.bufferFromHex("99 F3 AE FF " + code), new DataDefinition(u, "g/kg", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -2, true));
        infoByKey.put(ByteConverter.bufferFromHex("9A F3 AE FF " + code), new DataDefinition(u, "g/kg", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -1, true));
        infoByKey.put(ByteConverter.bufferFromHex("9B F3 AE FF " + code), new DataDefinition(u, "g/kg", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, 0, true));

        // kJ/kg
        infoByKey.put(ByteConverter.bufferFromHex("88 AE FF " + code), new DataDefinition(u, "kJ/kg", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -3, true));
        infoByKey.put(ByteConverter.bufferFromHex("89 AE FF " + code), new DataDefinition(u, "kJ/kg", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -2, true));
        infoByKey.put(ByteConverter.bufferFromHex("8A AE FF " + code), new DataDefinition(u, "kJ/kg", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -1, true));
        infoByKey.put(ByteConverter.bufferFromHex("8B AE FF " + code), new DataDefinition(u, "kJ/kg", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, 0, true));

        // No unit
        infoByKey.put(ByteConverter.bufferFromHex("FD BA F3 FF " + code), new DataDefinition(u, "", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -3, true));
        // Here the third byte varies instead of the first: F3 gives -3 and F6 gives 0.
        infoByKey.put(ByteConverter.bufferFromHex("FD BA F4 FF " + code), new DataDefinition(u, "", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -2, true));
        infoByKey.put(ByteConverter.bufferFromHex("FD BA F5 FF " + code), new DataDefinition(u, "", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -1, true));
        infoByKey.put(ByteConverter.bufferFromHex("FD BA F6 FF " + code), new DataDefinition(u, "", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, 0, true));

        // % oxygen concentration
        infoByKey.put(ByteConverter.bufferFromHex("FF F4 80 FF " + code), new DataDefinition(u, "%O2", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -3, true));
        // Third bytes 80 to 8B cover three units four at a time: 80-83 give %O2, 84-87 give m/s
        // and 88-8B give pH, with the low two bits choosing -3 to 0 as in the groups above.
        infoByKey.put(ByteConverter.bufferFromHex("FF F4 81 FF " + code), new DataDefinition(u, "%O2", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -2, true));
        infoByKey.put(ByteConverter.bufferFromHex("FF F4 82 FF " + code), new DataDefinition(u, "%O2", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -1, true));
        infoByKey.put(ByteConverter.bufferFromHex("FF F4 83 FF " + code), new DataDefinition(u, "%O2", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, 0, true));

        // m/s
        infoByKey.put(ByteConverter.bufferFromHex("FF F4 84 FF " + code), new DataDefinition(u, "m/s", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -3, true));
        infoByKey.put(ByteConverter.bufferFromHex("FF F4 85 FF " + code), new DataDefinition(u, "m/s", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -2, true));
        infoByKey.put(ByteConverter.bufferFromHex("FF F4 86 FF " + code), new DataDefinition(u, "m/s", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -1, true));
        infoByKey.put(ByteConverter.bufferFromHex("FF F4 87 FF " + code), new DataDefinition(u, "m/s", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, 0, true));

        // pH
        infoByKey.put(ByteConverter.bufferFromHex("FF F4 88 FF " + code), new DataDefinition(u, "pH", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -3, true));
        infoByKey.put(ByteConverter.bufferFromHex("FF F4 89 FF " + code), new DataDefinition(u, "pH", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -2, true));
        infoByKey.put(ByteConverter.bufferFromHex("FF F4 8A FF " + code), new DataDefinition(u, "pH", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, -1, true));
        infoByKey.put(ByteConverter.bufferFromHex("FF F4 8B FF " + code), new DataDefinition(u, "pH", DataDefinition.ValueKind.Number,
                NumberEncoding.SignedDecimal, 0, true));
    }

    @Override
    protected CodeKey buildKey(CodeKey k, DeviceType t) {
        // The key is returned unchanged, so t plays no part and every device type looks up the
        // same entries.
        return k;
    }
}
