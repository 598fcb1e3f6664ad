/*
 * Register holding one boolean encoded as a single byte through BoolBytes in both directions; the
 * constructor fixes length at 1 with no unit, and getText prints the encoded byte in hexadecimal.
 */
package kmp.message;

import app.telegram.model.KmpBuffer;
import meter.base.BoolBytes;

public class BooleanRegister extends KmpRegister {

    public boolean flag;

    public BooleanRegister() {
        unit = Unit.NoUnit;
        length = 1;
    }

    @Override
    public String getText() {
        return String.format("%x", BoolBytes.toByte(flag));
    }

    @Override
    protected void decodeData(KmpBuffer data) throws Exception {
        flag = BoolBytes.toBoolean(data.readByte());
    }

    @Override
    public void encodeData(KmpBuffer data) {
        data.writeByte(BoolBytes.toByte(flag));
    }
}
