/*
 * Encodes the GCD request that removes one identity from the list. Its payload is the
 * RemoveWMBusIdentityFromList byte followed by the eight-byte WMBusIdentity, with no type field as
 * in the add request.
 */
package com.selvomex.meterdriver.kmp.commands.gcdcommands;

import app.telegram.model.CommandId;
import app.telegram.model.CommandWithEnumId;
import app.telegram.model.KmpBuffer;

public class RemoveWMBusIdentityCommand extends CommandWithEnumId {

    public GcdSubCommandType subCommandId = GcdSubCommandType.RemoveWMBusIdentityFromList;

    public WMBusIdentity wmBusIdentity = new WMBusIdentity();


    @Override
    protected void readPayload(KmpBuffer Data) throws Exception {
        if (Data==null) throw new IllegalArgumentException("data");
        int payloadOffset = 1;

        // Nine bytes: the sub-command byte plus the eight identity bytes read next.
        Data.requireAvailable(payloadOffset + 8);

        Data.expectSubCommand(GcdSubCommandType.RemoveWMBusIdentityFromList);

        wmBusIdentity.read(Data);
    }

    @Override
    protected void writePayload(KmpBuffer Data) {
        Data.writeByteEnum(subCommandId);
        wmBusIdentity.write(Data);

    }

    public RemoveWMBusIdentityCommand(){
        super(CommandId.GCDCommand);
    }

    /**
     * Keeps a reference to the caller's identity rather than copying it.
     */
    public RemoveWMBusIdentityCommand(WMBusIdentity wmBusIdentity){
        this();
        this.wmBusIdentity = wmBusIdentity;
    }

    @Override
    public String toString() {
        return String.format("%s, subCommandType = %s, wmBusIdentity = %s}",
                super.toString(), subCommandId, wmBusIdentity);
    }
}
