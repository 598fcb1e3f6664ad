/*
 * Protocol version numbers 1 to 3 as byte codes; extended addresses write one after their 0xFE
 * marker and, on read, require it to equal their own version.
 */
package kmp.message;

import meter.base.ByteEnum;
import meter.base.ByteEnumMap;

public enum KmpVersion implements ByteEnum<KmpVersion> {
    Version1(1),
    Version2(2),
    Version3(3);

    private final byte code;

    KmpVersion(int code) {
        this.code = (byte)code;
    }

    @Override
    public byte convert() {
        return code;
    }

    @Override
    public KmpVersion convert(byte data) {
        return lookup.get(data);
    }

    private static ByteEnumMap<KmpVersion> lookup = new ByteEnumMap<>(KmpVersion.class);
}
