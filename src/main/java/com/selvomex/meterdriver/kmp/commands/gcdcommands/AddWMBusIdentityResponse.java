/*
 * Models the reply to the add-identity request, whose payload is only the AddWMBusIdentityToList
 * sub-command byte. writePayload writes that byte and readPayload passes it to expectSubCommand,
 * with no null or length check beforehand.
 */
package com.selvomex.meterdriver.kmp.commands.gcdcommands;

import app.telegram.model.CommandId;
import app.telegram.model.CommandWithByteId;
import app.telegram.model.KmpBuffer;

public class AddWMBusIdentityResponse extends CommandWithByteId {

    public GcdSubCommandType subCommandId = GcdSubCommandType.AddWMBusIdentityToList;

    @Override
    protected void readPayload(KmpBuffer Data) throws Exception {
        Data.expectSubCommand(subCommandId);
    }

    @Override
    protected void writePayload(KmpBuffer Data) {
        Data.writeByteEnum(subCommandId);
    }

    public AddWMBusIdentityResponse(){
        super(CommandId.GCDCommand);
    }

    @Override
    public String toString() {
        return String.format("%s, SubCommandId = %s", super.toString(), subCommandId);
    }
}
