/*
 * Maps serial parity settings to the letter codes used in a settings frame and back through a
 * static lookup map.
 */
package app.serial;

import meter.base.ByteEnum;
import meter.base.ByteEnumMap;

public enum Parity implements ByteEnum<Parity> {

    None(0x4E), // 'N'

    Even(0x45), // 'E'

    Odd(0x4F); // 'O'

    Parity(final int val){ code = (byte)val; }

    @Override
    public byte convert(){ return code; }

    @Override
    public Parity convert(byte value){ return lookup.get(value); }

    private final byte code;

    private static ByteEnumMap<Parity> lookup = new ByteEnumMap<>(Parity.class);
}
