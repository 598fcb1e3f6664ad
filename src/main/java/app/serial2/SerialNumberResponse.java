/*
 * Parses and writes the reply to GetSerialNo, which is a 4-byte big-endian serial number.
 * readPayload requires exactly those four bytes, and writePayload converts the int back with the
 * same byte order.
 */
package app.serial2;

import app.telegram.model.CommandId;
import app.telegram.model.CommandWithByteId;
import app.telegram.model.KmpBuffer;
import meter.base.BigEndianBytes;

import java.util.Locale;

/**
 * This message is used to respond on CommandId.GetSerialNo.
 */
public class SerialNumberResponse extends CommandWithByteId {

    public int serialNumber;

    public SerialNumberResponse() {
        super(CommandId.GetSerialNo);
    }

    private void writeSerialNumber(KmpBuffer kmpBuffer, int value) {
        kmpBuffer.writeBytes(BigEndianBytes.toBytes(value));
    }

    @Override
    protected void readPayload(KmpBuffer kmpBuffer) throws Exception {

        if (kmpBuffer == null) {
            throw new IllegalArgumentException("data");
        }

        // For example, the bytes 00 01 E2 40 become 123456.
        this.serialNumber = readSerialNumber(kmpBuffer.readBytes(4));

        // Any byte after the four serial-number bytes makes the read fail.
        kmpBuffer.assertFullyRead();
    }

    @Override
    protected void writePayload(KmpBuffer kmpBuffer) {

        if (kmpBuffer == null) {
            throw new IllegalArgumentException("data");
        }
        writeSerialNumber(kmpBuffer, this.serialNumber);
    }

    @Override
    public String toString() {
        // The int is signed, so a serial with the top bit set, such as 0x80000000, prints as
        // -2147483648.
        return String.format(Locale.getDefault(), "%s, SerialNo = %d", super.toString(), this.serialNumber);
    }

    private static int readSerialNumber(byte[] data) {
        return BigEndianBytes.fromBytes(data, 0);
    }
}
