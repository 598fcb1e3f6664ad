/*
 * Defines the tamper sub-commands, of which there is one, ClearTamperInfo. It maps a byte code
 * back to its constant through a ByteEnumMap built from the enum class.
 */
package meter.tamper;

import meter.base.ByteEnum;
import meter.base.ByteEnumMap;

public enum TamperCommandId implements ByteEnum<TamperCommandId> {
    ClearTamperInfo(0x0E);

    private static ByteEnumMap<TamperCommandId> lookup = new ByteEnumMap<TamperCommandId>(TamperCommandId.class);
    private final byte code;

    TamperCommandId(int code) {
        this.code = (byte) code;
    }

    @Override
    public byte convert() {
        return this.code;
    }

    /**
     * Like fromCode, this reads the shared map, so the result does not depend on the constant it
     * is called on.
     */
    @Override
    public TamperCommandId convert(byte value) {
        return TamperCommandId.lookup.get(value);
    }

    public static TamperCommandId fromCode(byte value) {
        return TamperCommandId.lookup.get(value);
    }
}
