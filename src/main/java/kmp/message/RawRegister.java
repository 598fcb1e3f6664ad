/*
 * Register that keeps a whole encoded register as opaque bytes rather than decoded fields. read
 * goes straight to decodeData, which copies id, unit, length, scale and data into an internal
 * buffer, and write emits that buffer as is, bypassing the base class's header handling and length
 * check. Scale, value and header operations throw UnsupportedOperationException.
 */
package kmp.message;

import app.telegram.model.KmpBuffer;
import meter.base.ByteStringDecoder;

public class RawRegister extends KmpRegister {

    public RawRegister() {
        // No id or unit is ever parsed into these fields; they live only inside the buffer.
        registerId = null;
        unit       = null;
    }

    @Override
    public void setScale(RegisterScale value){
        throw new UnsupportedOperationException();
    }

    @Override
    public void read(KmpBuffer data) throws Exception {
        decodeData(data);
    }

    @Override
    public RegisterScale getScale() {
        throw new UnsupportedOperationException();
    }

    KmpBuffer buffer;

    @Override
    protected void decodeData(KmpBuffer data) throws Exception {
        int rawRegisterId   = data.readInt();
        byte rawUnit        = data.readByte();
        byte rawLength      = data.readByte();
        byte rawScale       = data.readByte();

        // The length byte is taken unsigned, so 0x80 reads 128 data bytes.
        byte[] rawData      = data.readBytes(rawLength & 0xFF);

        buffer = new KmpBuffer();

        buffer.writeWord(rawRegisterId);
        buffer.writeByte(rawUnit);
        buffer.writeByte(rawLength);
        buffer.writeByte(rawScale);
        buffer.writeBytes(rawData);
    }

    @Override
    public void encodeData(KmpBuffer data) {
        // Before a read there is no buffer, so nothing is written and getText returns null.
        if (buffer != null) {
            data.writeBytes(buffer.getBytes());
        }
    }

    @Override
    public String toString() {
        return String.format("RawKmpRegister: %s", getText());
    }

    @Override
    public long getValue() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getText() {
        if (buffer != null) {
            return ByteStringDecoder.decode(buffer.getBytes());
        }

        return null;
    }

    @Override
    public void decodeHeader(KmpBuffer data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(KmpBuffer data) {
        encodeData(data);
    }


}
