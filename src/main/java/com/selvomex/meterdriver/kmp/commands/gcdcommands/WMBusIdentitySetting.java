/*
 * Decodes one setting entry, made of a two-byte WMBusIdentitySettingId, a two-byte unsigned value
 * length and that many value bytes, and writes it back with encode. The value bytes stay private
 * and are read through asByte, asShort, asInt or asLong, chosen by the caller or by toString from
 * the length.
 */
package com.selvomex.meterdriver.kmp.commands.gcdcommands;

import app.telegram.model.KmpBuffer;
import app.util.ByteUtils;

public class WMBusIdentitySetting {

    public final WMBusIdentitySettingId settingId;

    private final byte[] valueBytes;


    public WMBusIdentitySetting(KmpBuffer stream) throws Exception {
        // Each field is size-checked before it is read, so a truncated entry fails with
        // IllegalArgumentException instead of reading past the data; a length of 0 gives an empty
        // value.
        if (!stream.hasAtLeast(2)) throw new IllegalArgumentException("We do not have enough bytes for a WMBusIdentitySetting id");

        settingId = stream.readIntEnum(WMBusIdentitySettingId.DataSamplingInterval);

        if (!stream.hasAtLeast(2)) throw new IllegalArgumentException("We do not have enough bytes for a size of the value");

        int valueLength = stream.readUnsignedShort();

        if (!stream.hasAtLeast(valueLength)) throw new IllegalArgumentException("We do not have enough bytes for a the value");

        valueBytes = stream.readBytes(valueLength);
    }

    public byte asByte()
    {
        // On an empty value, index 0 throws ArrayIndexOutOfBoundsException.
        return valueBytes[0];
    }

    public int asInt()
    {
        return ByteUtils.readInt(valueBytes, 0);
    }

    public long asLong()
    {
        return ByteUtils.readLong(valueBytes, 0);
    }

    public short asShort()
    {
        return ByteUtils.readShort(valueBytes, 0);
    }

    public int valueLength()
    {
        return valueBytes.length;
    }

    @Override
    public String toString() {

        int valueLength = valueLength();

        // The value width picks the reader: 8 gives long, 4 gives int, 2 gives short; an empty
        // value shows 0, and any other length, such as 3, shows only the first byte.
        long value = valueLength() == 8 ? asLong() : valueLength() == 4 ? asInt() : valueLength() == 2 ? asShort() : valueLength() == 0 ? 0 : asByte();

        return settingId.name() + "(" + valueLength + "): " + value;
    }

    public void encode(KmpBuffer buffer) {
        buffer.writeIntEnum(settingId);
        buffer.writeLength(valueBytes.length);
        buffer.writeBytes(valueBytes);
    }
}
