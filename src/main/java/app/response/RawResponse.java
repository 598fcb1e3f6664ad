/*
 * Keeps a command's whole payload as raw bytes without decoding it. readPayload takes every
 * remaining byte, and writePayload sends them back unchanged.
 */
package app.response;

import app.telegram.model.CommandWithByteId;
import app.telegram.model.KmpBuffer;
import meter.base.ByteStringDecoder;

public class RawResponse extends CommandWithByteId {

    /**
     * Byte representation of the received data.
     */
    public byte[] rawData;

    /**
     * Takes the command id as a plain byte, so the class can hold a reply to any command.
     */
    public RawResponse(byte commandId) {
        super(commandId);
    }

    @Override
    protected void readPayload(KmpBuffer kmpBuffer) throws Exception {

        if (kmpBuffer == null) {
            throw new IllegalArgumentException("data");
        }

        // Reads everything left in the buffer and copies it, so rawData is its own array and not
        // the one returned by readBytes.
        byte[] b = kmpBuffer.readBytes(kmpBuffer.remaining());
        this.rawData = new byte[b.length];
        System.arraycopy(b, 0, this.rawData, 0, this.rawData.length);
    }

    @Override
    protected void writePayload(KmpBuffer kmpBuffer) {

        if (kmpBuffer == null) {
            throw new IllegalArgumentException("data");
        }

        kmpBuffer.writeBytes(this.rawData);
    }

    @Override
    public String toString() {
        return String.format("%s, RawResponse = %s", super.toString(), ByteStringDecoder.bytesToString(rawData));
    }
}
