/*
 * Carries the connection-status reply. After the SystemConnectionStatus byte come three 8-byte
 * numbers, read into and written from startedTimeStamp, conEstablishedTimeStamp and
 * succeededTimeStamp in that fixed order.
 */
package com.selvomex.meterdriver.kmp.commands.gcdcommands;

import app.telegram.model.CommandId;
import app.telegram.model.CommandWithByteId;
import app.telegram.model.KmpBuffer;

public class SystemConnectionStatusResponse extends CommandWithByteId {

    public GcdSubCommandType subCommandId = GcdSubCommandType.SystemConnectionStatus;

    public long startedTimeStamp;

    public long conEstablishedTimeStamp;

    public long succeededTimeStamp;

    @Override
    protected void readPayload(KmpBuffer Data) throws Exception {
        Data.expectSubCommand(subCommandId);

        // Each value takes 8 bytes, so 24 bytes follow the sub-command byte. Changing the order
        // here without doing the same in writePayload would mix up the three fields.
        startedTimeStamp = Data.readValue((byte) 8);

        conEstablishedTimeStamp = Data.readValue((byte) 8);

        succeededTimeStamp = Data.readValue((byte) 8);
    }

    @Override
    protected void writePayload(KmpBuffer Data) {
        Data.writeByteEnum(subCommandId);

        Data.writeNumber(startedTimeStamp, 8);

        Data.writeNumber(conEstablishedTimeStamp, 8);

        Data.writeNumber(succeededTimeStamp, 8);
    }

    public SystemConnectionStatusResponse(){
        super(CommandId.GCDCommand);
    }

    @Override
    public String toString() {
        return String.format("%s, SubCommandId = %s", super.toString(), subCommandId) +
                " startedTimeStamp: " + startedTimeStamp +
                " conEstablishedTimeStamp: " + conEstablishedTimeStamp +
                " succeededTimeStamp: " + succeededTimeStamp;
    }
}
