/*
 * Models the Verification request that clears tamper information: a ClearTamperInfo sub-command
 * byte followed by a 16-bit value, written and read in that order. The no-argument constructor
 * passes a value of 0.
 */
package meter.tamper;

import app.telegram.model.CommandId;
import app.telegram.model.CommandWithEnumId;
import app.telegram.model.KmpBuffer;

public class ClearTamperRequest extends CommandWithEnumId {
    public TamperCommandId subCommandId;
    public short value;

    public ClearTamperRequest() {
        this((short) 0);
    }

    public ClearTamperRequest(short value) {
        super(CommandId.Verification);
        subCommandId = TamperCommandId.ClearTamperInfo;
        this.value = value;
    }

    @Override
    protected void readPayload(KmpBuffer data) throws Exception {
        // This checks the incoming sub-command against the one set by the constructor before the
        // value is read.
        data.expectSubCommand(subCommandId);

        value = data.readShort();
    }

    @Override
    protected void writePayload(KmpBuffer data) {
        data.writeByteEnum(subCommandId);
        data.writeShort(value);
    }

    @Override
    public String toString() {
        return String.format("%s, SubCommandId = %s", super.toString(), subCommandId);
    }
}
