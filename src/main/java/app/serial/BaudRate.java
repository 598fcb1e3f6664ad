/*
 * Maps the supported serial speeds to the ASCII digits '0' to '8' used in a FrameBuilder frame,
 * and back through a static lookup map.
 */
package app.serial;

import meter.base.ByteEnum;
import meter.base.ByteEnumMap;

public enum BaudRate implements ByteEnum<BaudRate> {

    BaudRate300(0x30),
    BaudRate600(0x31),
    BaudRate1200(0x32),
    BaudRate2400(0x33),
    BaudRate4800(0x34),
    BaudRate9600(0x35),
    BaudRate19200(0x36),
    BaudRate38400(0x37),
    BaudRate57600(0x38);

    BaudRate(int val){ code = (byte)val; }

    @Override
    public byte convert(){ return code; }

    /**
     * The reverse lookup ignores this constant and answers from the shared lookup table.
     */
    @Override
    public BaudRate convert(byte value){ return lookup.get(value); }

    private static ByteEnumMap<BaudRate> lookup = new ByteEnumMap<>(BaudRate.class);

    private final byte code;
}
