package app.history;

import app.telegram.model.CommandId;
import app.telegram.model.CommandWithEnumId;
import app.telegram.model.KmpBuffer;
import kmp.message.RegisterId;

import java.util.Locale;

/**
 * Used to request a list of log records.
 */
public class DayHistoryRequest extends CommandWithEnumId {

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

    public DayHistoryRequest() {
        super(CommandId.GetHistDay);
    }

    @Override
    protected void readPayload(KmpBuffer kmpBuffer) throws Exception {

        if (kmpBuffer == null) {
            throw new IllegalArgumentException("data");
        }

        // Five bytes: two for the register code, two for fromRecord and one for the record count.
        kmpBuffer.requireAvailable(5);

        int code = kmpBuffer.readShort();
        this.registerId = RegisterId.fromCode((short)code);

        this.fromRecord = kmpBuffer.readShort();
        // Bytes beyond these five are left unread.
        this.numberOfRecords = kmpBuffer.readByte();
    }

    @Override
    protected void writePayload(KmpBuffer kmpBuffer) {

        // Field order must match readPayload, and fromRecord has to fit in two bytes.
        kmpBuffer.writeShortChecked(registerId.convert());
        kmpBuffer.writeShortChecked(fromRecord);
        kmpBuffer.writeByte(numberOfRecords);
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "%s, RegisterId = %s, FromRecord = %d, NumberOfRecords = %d",
                super.toString(), this.registerId, this.fromRecord, this.numberOfRecords);
    }

    public DayHistoryRequest(RegisterId registerId, int fromRecord, byte numberOfRecords) {
        // Calls this() first so the command id is GetHistDay before the fields are set.
        this();
        this.registerId = registerId;
        this.fromRecord = fromRecord;
        this.numberOfRecords = numberOfRecords;
    }
}
