/*
 * Encodes the GCD request that starts a system connect; the payload is the single
 * StartSystemConnect sub-command byte.
 */
package com.selvomex.meterdriver.kmp.commands.gcdcommands;

import app.telegram.model.CommandId;
import app.telegram.model.CommandWithEnumId;
import app.telegram.model.KmpBuffer;

public class StartSystemConnectCommand extends CommandWithEnumId {

    public GcdSubCommandType subCommandId = GcdSubCommandType.StartSystemConnect;


    @Override
    protected void readPayload(KmpBuffer data) throws Exception {
        if (data==null) throw new IllegalArgumentException("data");
        int payloadOffset = 1;

        // One byte is needed for the sub-command code; a null buffer has already been turned into
        // IllegalArgumentException.
        data.requireAvailable(payloadOffset);

        data.expectSubCommand(GcdSubCommandType.StartSystemConnect);

    }

    /**
     * Nothing follows the sub-command byte, so the encoded payload is one byte long.
     */
    @Override
    protected void writePayload(KmpBuffer data) {

        data.writeByteEnum(subCommandId);

    }

    public StartSystemConnectCommand(){
        super(CommandId.GCDCommand);
    }

    @Override
    public String toString() {
        return String.format("%s, subCommandType = %s}",
                super.toString(), subCommandId);
    }
}
