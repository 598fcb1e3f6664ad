/*
 * Carries the GCD request that adds one identity to the list. Its payload is the
 * AddWMBusIdentityToList sub-command byte, an eight-byte WMBusIdentity and a two-byte
 * WMBusIdentityType, in that order. writePayload emits these three fields, and readPayload checks
 * and reads them back in the same order.
 */
package com.selvomex.meterdriver.kmp.commands.gcdcommands;

import app.telegram.model.CommandId;
import app.telegram.model.CommandWithEnumId;
import app.telegram.model.KmpBuffer;

public class AddWMBusIdentityCommand extends CommandWithEnumId {

    public GcdSubCommandType subCommandType = GcdSubCommandType.AddWMBusIdentityToList;

    public WMBusIdentity wmBusIdentity = new WMBusIdentity();

    public WMBusIdentityType wMBusIdentityType;

    @Override
    protected void readPayload(KmpBuffer Data) throws Exception {
        if (Data==null) throw new IllegalArgumentException("data");
        int payloadOffset = 1;

        // One sub-command byte plus 8 identity bytes plus 2 type bytes makes 11, so a short
        // payload is caught before any field is read.
        Data.requireAvailable(payloadOffset + 10);

        Data.expectSubCommand(GcdSubCommandType.AddWMBusIdentityToList);

        wmBusIdentity.read(Data);

        wMBusIdentityType = Data.readIntEnum(WMBusIdentityType.Wildcard);
    }

    @Override
    protected void writePayload(KmpBuffer Data) {

        Data.writeByteEnum(subCommandType);
        wmBusIdentity.write(Data);
        Data.writeIntEnum(wMBusIdentityType);
    }

    public AddWMBusIdentityCommand(){
        super(CommandId.GCDCommand);
    }

    /**
     * Stores the caller's identity object itself, not a copy, so later changes to it show up in
     * the written payload.
     */
    public AddWMBusIdentityCommand(WMBusIdentity wmBusIdentity, WMBusIdentityType commandType){
        this();
        this.wmBusIdentity = wmBusIdentity;
        this.wMBusIdentityType = commandType;
    }

    @Override
    public String toString() {
        return String.format("%s, subCommandType = %s, wmBusIdentity = %s, wMBusIdentityType = %X}",
                super.toString(), subCommandType, wmBusIdentity,
                wMBusIdentityType == null ? null : wMBusIdentityType.convert());
    }
}
