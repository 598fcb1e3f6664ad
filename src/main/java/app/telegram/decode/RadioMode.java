/*
 * Radio modes with byte codes 0 to 5; fromCode and convert(byte) both resolve a byte through the
 * shared ByteEnumMap built from the enum class.
 */
package app.telegram.decode;

import meter.base.ByteEnum;
import meter.base.ByteEnumMap;

public enum RadioMode implements ByteEnum<RadioMode> {
    ModeC(0),
    ModeT(1),
    ModeS(2),
    ModeN(3),
    ModeF(4),
    ModeR(5);

    private final byte code;
    private static ByteEnumMap<RadioMode> lookup = new ByteEnumMap<>(RadioMode.class);

    private RadioMode(int code) {
        this.code = (byte) code;
    }

    public static RadioMode fromCode(byte b)
    {
        return lookup.get(b);
    }

    @Override
    public byte convert() {
        return code;
    }

    @Override
    public RadioMode convert(byte b) {
        return lookup.get(b);
    }
}
