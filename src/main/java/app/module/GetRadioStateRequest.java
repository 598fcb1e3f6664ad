package app.module;

import app.telegram.model.CommandId;
import app.telegram.model.CommandWithEnumId;
import app.telegram.model.KmpBuffer;

/**
 * The KMP GetType request: the command byte alone. The meter answers with a ModuleTypeResponse.
 */
public class GetRadioStateRequest extends CommandWithEnumId {

    public GetRadioStateRequest() {
        super(CommandId.GetType);
    }

    @Override
    protected void readPayload(KmpBuffer data) throws Exception {
        data.assertFullyRead();
    }

    @Override
    protected void writePayload(KmpBuffer data) {
    }
}
