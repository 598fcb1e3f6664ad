/*
 * ASCII text register: decoding reads length bytes, taken unsigned, as US-ASCII, and encoding
 * writes the value's ASCII bytes, which the base write accepts only when their count equals
 * length.
 */
package kmp.message;

import java.nio.charset.Charset;
import app.telegram.model.KmpBuffer;

public class StringRegister extends KmpRegister {

    private static Charset CHARSET = Charset.forName("US-ASCII");
    private String value = null;

    @Override
    public String getText() {
        return value;
    }

    @Override
    protected void decodeData(KmpBuffer kmpData) throws Exception {
        value = new String(kmpData.readBytes(length & 0xFF), CHARSET);
    }

    @Override
    public void encodeData(KmpBuffer data) {
        data.writeBytes(value.getBytes(CHARSET));
    }
}
