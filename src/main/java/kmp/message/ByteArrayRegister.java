/*
 * Register whose value is an opaque byte array: decoding reads as many bytes as the header length
 * taken unsigned (0x80 gives 128), and encoding writes the array back unchanged.
 */
package kmp.message;

import app.telegram.model.KmpBuffer;
import meter.base.ByteFormat;

public class ByteArrayRegister extends KmpRegister {

    private byte[] data = new byte[0];

    @Override
    public String getText() {
        return ByteFormat.format(data);
    }

    @Override
    protected void decodeData(KmpBuffer kmpData) throws Exception {
        data = kmpData.readBytes(length & 0xFF);
    }

    @Override
    public void encodeData(KmpBuffer data) {
        data.writeBytes(this.data);
    }
}
