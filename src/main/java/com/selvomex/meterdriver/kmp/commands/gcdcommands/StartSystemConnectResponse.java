/*
 * Models the reply to the start-connect request. Both readPayload and writePayload handle only the
 * StartSystemConnect sub-command byte, so this reply carries no further fields.
 */
package com.selvomex.meterdriver.kmp.commands.gcdcommands;

import app.telegram.model.CommandId;
import app.telegram.model.CommandWithByteId;
import app.telegram.model.KmpBuffer;

public class StartSystemConnectResponse extends CommandWithByteId {

    public GcdSubCommandType subCommandId = GcdSubCommandType.StartSystemConnect;

    @Override
    protected void readPayload(KmpBuffer Data) throws Exception {
        Data.expectSubCommand(subCommandId);
    }

    @Override
    protected void writePayload(KmpBuffer Data) {
        Data.writeByteEnum(subCommandId);
    }

    public StartSystemConnectResponse(){
        super(CommandId.GCDCommand);
    }

    @Override
    public String toString() {
        return String.format("%s, SubCommandId = %s", super.toString(), subCommandId);
    }
}
