/*
 * Builds and parses the request for month history of one register. The payload is 5 bytes: a
 * 2-byte register code, a 2-byte start record and a 1-byte record count. readPayload and
 * writePayload use the same field order.
 */
package app.history;

import app.telegram.model.CommandId;
import app.telegram.model.CommandWithEnumId;
import app.telegram.model.KmpBuffer;
import kmp.message.RegisterId;

import java.util.Locale;

public class MonthHistoryRequest extends CommandWithEnumId {

    /**
     * The register identifier of the register to fetch log records for.
     */
    public RegisterId registerId;

    /**
     * At which represent the list should start. Default is 0.
     */
    public int fromRecord;

    /**
     * Number of log records to send.
     */
    public byte numberOfRecords;

    public MonthHistoryRequest() {
        super(CommandId.GetHistMonth);
    }

    @Override
    protected void readPayload(KmpBuffer kmpBuffer) throws Exception {

        if (kmpBuffer == null) {
            throw new IllegalArgumentException("data");
        }

        // Five bytes cover the 2-byte code, the 2-byte start record and the 1-byte count.
        kmpBuffer.requireAvailable(5);

        int code = kmpBuffer.readShort();
        this.registerId = RegisterId.fromCode((short)code);
        this.fromRecord = kmpBuffer.readShort();
        this.numberOfRecords = kmpBuffer.readByte();
    }

    @Override
    protected void writePayload(KmpBuffer kmpBuffer) {

        // The write order must match readPayload: register code, then start record, then count.
        kmpBuffer.writeShortChecked(registerId.convert());
        kmpBuffer.writeShortChecked(fromRecord);
        kmpBuffer.writeByte(numberOfRecords);
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "%s, RegisterId = %s, FromRecord = %d, NumberOfRecords = %d",
                super.toString(), this.registerId, this.fromRecord, this.numberOfRecords);
    }
}
