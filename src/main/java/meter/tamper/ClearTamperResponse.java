/*
 * Models the Verification response to a tamper clear. After the ClearTamperInfo sub-command its
 * payload is a control byte, a four-byte time-to-disqualify value and an info byte. readPayload
 * and writePayload use the same order and widths, and toString prints the sub-command code and the
 * three fields in hex.
 */
package meter.tamper;

import app.telegram.model.CommandId;
import app.telegram.model.CommandWithByteId;
import app.telegram.model.KmpBuffer;

public class ClearTamperResponse extends CommandWithByteId {
    public TamperCommandId subCommandId;
    public byte control;
    public long timeToDisqualify;
    public byte info;

    public ClearTamperResponse() {
        super(CommandId.Verification);
        subCommandId = TamperCommandId.ClearTamperInfo;
    }

    @Override
    protected void readPayload(KmpBuffer data) throws Exception {
        data.expectSubCommand(subCommandId);

        control = data.readByte();
        // Only four bytes are read into the long, which matches the four-byte width passed to
        // writeLong in writePayload.
        timeToDisqualify = data.readLong((byte) 4);
        info = data.readByte();
    }

    @Override
    protected void writePayload(KmpBuffer data) {
        data.writeByteEnum(subCommandId);
        data.writeByte(control);
        data.writeLong(timeToDisqualify, 4);
        data.writeByte(info);
    }

    @Override
    public String toString() {
        return String.format("%s, SubCommandId = %x, Control = %x, TimeToDisqualify = %x, Info = %x",
                super.toString(), subCommandId.convert(), control, timeToDisqualify, info);
    }
}
