/*
 * Maps one or two stop bits to the characters '1' and '2' for a settings frame, with reverse
 * lookup by byte.
 */
package app.serial;

import meter.base.ByteEnum;
import meter.base.ByteEnumMap;

public enum StopBits implements ByteEnum<StopBits> {

    StopBits1(0x31),

    StopBits2(0x32);

    StopBits(final int val){ code = (byte)val; }

    @Override
    public byte convert(){ return code; }

    @Override
    public StopBits convert(byte value){ return lookup.get(value); }

    private final byte code;

    private static ByteEnumMap<StopBits> lookup = new ByteEnumMap<>(StopBits.class);
}
