/*
 * Byte-coded access flags; each constant stores its code narrowed to a byte, and convert(byte)
 * maps a received byte back to a constant through a lookup table built over the enum.
 */
package kmp.message;

import meter.base.ByteEnum;
import meter.base.ByteEnumMap;

public enum AccessFlags implements ByteEnum<AccessFlags> {
    ApplicationLayerAck(1),

    SetupAccessInsideSetupSeal(4),
    InsufficientAccessRights(8),;

    private final byte code;

    AccessFlags(int code) {
        this.code = (byte)code;
    }

    @Override
    public byte convert() {
        return code;
    }

    @Override
    public AccessFlags convert(byte data) {
        return lookup.get(data);
    }

    private static ByteEnumMap<AccessFlags> lookup = new ByteEnumMap<>(AccessFlags.class);
}
