/*
 * Application layer control codes, acknowledge (1) and time-out (2), as bytes; convert() gives the
 * byte to write and convert(byte) maps a read byte back to a constant through a shared lookup
 * table.
 */
package kmp.message;

import meter.base.ByteEnum;
import meter.base.ByteEnumMap;

public enum ApplicationLayerCtrl implements ByteEnum<ApplicationLayerCtrl> {
    ApplicationLayerAck(1),
    ApplicationLayerTimeOut(2),;

    private final byte code;

    ApplicationLayerCtrl(int code) {
        this.code = (byte)code;
    }

    @Override
    public byte convert() {
        return code;
    }

    @Override
    public ApplicationLayerCtrl convert(byte data) {
        return lookup.get(data);
    }

    private static ByteEnumMap<ApplicationLayerCtrl> lookup = new ByteEnumMap<>(ApplicationLayerCtrl.class);
}
