/*
 * Carries the identity-list reply: after the sub-command byte come a one-byte meter count and then
 * that many 13-byte WMBusExtendedIdentity records. readPayload appends the decoded records to
 * meters, and writePayload derives the count from the list size before writing the records.
 */
package com.selvomex.meterdriver.kmp.commands.gcdcommands;

import java.util.ArrayList;
import java.util.List;
import app.telegram.model.CommandId;
import app.telegram.model.CommandWithByteId;
import app.telegram.model.KmpBuffer;

public class GetWMBusIdentityListResponse extends CommandWithByteId {

    public byte noOfMeters;
    public List<WMBusExtendedIdentity> meters = new ArrayList<>();


    public GcdSubCommandType subCommandId = GcdSubCommandType.GetWMBusIdentityList;

    @Override
    protected void readPayload(KmpBuffer Data) throws Exception {
        Data.expectSubCommand(subCommandId);

        Data.requireAvailable(1);

        noOfMeters = Data.readByte();

        // Masking treats the count as unsigned, so 0x81 means 129 records, which need 129*13 =
        // 1677 bytes, not a negative size.
        Data.requireAvailable((noOfMeters & 0xFF)*13);

        // Records are appended, so reading into an instance whose list is not empty keeps the
        // older entries.
        for (int i = 0; i < (noOfMeters & 0xFF); i++) {
            WMBusExtendedIdentity id = new WMBusExtendedIdentity();
            id.read(Data);
            meters.add(id);
        }
    }

    @Override
    protected void writePayload(KmpBuffer Data) {
        Data.writeByteEnum(subCommandId);

        noOfMeters = (byte)this.meters.size();

        Data.writeByte(noOfMeters);

        for (int i = 0; i < (noOfMeters & 0xFF); i++){
            meters.get(i).write(Data);
        }
    }

    public GetWMBusIdentityListResponse(){
        super(CommandId.GCDCommand);
    }

    @Override
    public String toString() {
        return String.format("%s, SubCommandId = %s, noOfMeters = %x", super.toString(), subCommandId, noOfMeters);
    }
}
