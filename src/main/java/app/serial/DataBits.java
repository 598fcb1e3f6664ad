/*
 * Maps 7 or 8 data bits to the characters '7' and '8' used in a serial settings frame, with
 * reverse lookup by byte.
 */
package app.serial;

import meter.base.ByteEnum;
import meter.base.ByteEnumMap;

public enum DataBits implements ByteEnum<DataBits> {

    DataBits7(0x37),

    DataBits8(0x38);

    DataBits(int val){
        this.code = (byte)val;
    }

    @Override
    public byte convert(){
        return code;
    }

    @Override
    public DataBits convert(byte value){
        return lookup.get(value);
    }

    private final byte code;

    private static ByteEnumMap<DataBits> lookup = new ByteEnumMap<>(DataBits.class);
}
