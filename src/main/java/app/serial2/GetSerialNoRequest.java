package app.serial2;

import app.telegram.model.CommandId;
import app.telegram.model.CommandWithEnumId;
import app.telegram.model.KmpBuffer;

/**
 * The KMP GetSerialNo request: the command byte alone. The meter answers with a SerialNumberResponse.
 */
public class GetSerialNoRequest extends CommandWithEnumId {

    public GetSerialNoRequest() {
        super(CommandId.GetSerialNo);
    }

    @Override
    protected void readPayload(KmpBuffer data) throws Exception {
        data.assertFullyRead();
    }

    @Override
    protected void writePayload(KmpBuffer data) {
    }
}
