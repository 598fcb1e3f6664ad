package app.energy.units;

import app.rules.PowerStorageRule;
import meter.decode.values.DataDefinition;
import meter.decode.values.NumberEncoding;
import meter.decode.values.Unit;

import java.nio.ByteBuffer;

class EnergyUnitParser extends BaseDecoder {

    /**
     * initStandard is overridden here and called from the constructor, so it runs before any field
     * initializer this class might gain. It relies only on state the superclass constructor has
     * already set up.
     */
    public EnergyUnitParser() {
        initBase();
        initExtended();
        initStandard();
    }



    // Registers the energy definitions (Wh, MWh, J, GJ, cal) under byte keys ending in the given code.
    private void addEnergyUnits(byte unitCode, Unit unit) {
        // ByteBuffer equals and hashCode compare the remaining bytes, so an equal byte sequence
        // matches these keys. The fourth argument is the key's first byte minus 131, so 128 gives
        // -3 and 135 gives 4.
        infoByKey.put ( ByteBuffer.wrap(new byte[] {(byte)128, (byte)255, unitCode }), new DataDefinition(unit, "Wh",DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -3, true));
        infoByKey.put ( ByteBuffer.wrap(new byte[] {(byte)129, (byte)255, unitCode }), new DataDefinition(unit, "Wh",DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -2, true));
        infoByKey.put ( ByteBuffer.wrap(new byte[] {(byte)130, (byte)255, unitCode }), new DataDefinition(unit, "Wh",DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
        infoByKey.put ( ByteBuffer.wrap(new byte[] {(byte)131, (byte)255, unitCode }), new DataDefinition(unit, "Wh",DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
        infoByKey.put ( ByteBuffer.wrap(new byte[] {(byte)132, (byte)255, unitCode }), new DataDefinition(unit, "Wh",DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 1, true));
        infoByKey.put ( ByteBuffer.wrap(new byte[] {(byte)133, (byte)255, unitCode }), new DataDefinition(unit, "Wh",DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 2, true));
        infoByKey.put ( ByteBuffer.wrap(new byte[] {(byte)134, (byte)255, unitCode }), new DataDefinition(unit, "Wh",DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 3, true));
        infoByKey.put ( ByteBuffer.wrap(new byte[] {(byte)135, (byte)255, unitCode }), new DataDefinition(unit, "Wh",DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 4, true));


        // The leading 251 makes these four-byte keys distinct from the three-byte Wh keys, even
        // though 128 and 129 appear in both. Here 128 gives -1 and 129 gives 0.
        infoByKey.put ( ByteBuffer.wrap(new byte[] {(byte)251, (byte)128, (byte)255, unitCode }), new DataDefinition(unit, "MWh",DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
        infoByKey.put ( ByteBuffer.wrap(new byte[] {(byte)251, (byte)129, (byte)255, unitCode }), new DataDefinition(unit, "MWh",DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));


        // The step is the same as for Wh but offset by 136, so 136 gives 0 and 143 gives 7.
        infoByKey.put ( ByteBuffer.wrap(new byte[] {(byte)136, (byte)255, unitCode }), new DataDefinition(unit, "J",DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));
        infoByKey.put ( ByteBuffer.wrap(new byte[] {(byte)137, (byte)255, unitCode }), new DataDefinition(unit, "J",DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 1, true));
        infoByKey.put ( ByteBuffer.wrap(new byte[] {(byte)138, (byte)255, unitCode }), new DataDefinition(unit, "J",DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 2, true));
        infoByKey.put ( ByteBuffer.wrap(new byte[] {(byte)139, (byte)255, unitCode }), new DataDefinition(unit, "J",DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 3, true));
        infoByKey.put ( ByteBuffer.wrap(new byte[] {(byte)140, (byte)255, unitCode }), new DataDefinition(unit, "J",DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 4, true));
        infoByKey.put ( ByteBuffer.wrap(new byte[] {(byte)141, (byte)255, unitCode }), new DataDefinition(unit, "J",DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 5, true));
        infoByKey.put ( ByteBuffer.wrap(new byte[] {(byte)142, (byte)255, unitCode }), new DataDefinition(unit, "J",DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 6, true));
        infoByKey.put ( ByteBuffer.wrap(new byte[] {(byte)143, (byte)255, unitCode }), new DataDefinition(unit, "J",DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 7, true));


        // As with the MWh pair, 136 gives -1 and 137 gives 0.
        infoByKey.put ( ByteBuffer.wrap(new byte[] {(byte)251, (byte)136, (byte)255, unitCode }), new DataDefinition(unit, "GJ",DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, -1, true));
        infoByKey.put ( ByteBuffer.wrap(new byte[] {(byte)251, (byte)137, (byte)255, unitCode }), new DataDefinition(unit, "GJ",DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 0, true));

        // Only 140 to 143 are registered under the 251 prefix. The fourth argument is the byte
        // minus 135, so 140 gives 5 and 143 gives 8.
        infoByKey.put ( ByteBuffer.wrap(new byte[] {(byte)251, (byte)140, (byte)255, unitCode }), new DataDefinition(unit, "cal",DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 5, true));
        infoByKey.put ( ByteBuffer.wrap(new byte[] {(byte)251, (byte)141, (byte)255, unitCode }), new DataDefinition(unit, "cal",DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 6, true));
        infoByKey.put ( ByteBuffer.wrap(new byte[] {(byte)251, (byte)142, (byte)255, unitCode }), new DataDefinition(unit, "cal",DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 7, true));
        infoByKey.put ( ByteBuffer.wrap(new byte[] {(byte)251, (byte)143, (byte)255, unitCode }), new DataDefinition(unit, "cal",DataDefinition.ValueKind.Number, NumberEncoding.SignedDecimal, 8, true));
    }

    @Override
    protected void initStandard() {
        addCoolingRecords();
        addElectricityRecords();
        addCombinedRecords();

        // The rule is appended after the three record groups are registered.
        recordRules.add(new PowerStorageRule());
    }

}
