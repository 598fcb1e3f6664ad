/*
 * Encodes the GCD request for chosen settings of one identity. The layout is the sub-command byte,
 * eight identity bytes, a two-byte version, a two-byte setting count, then two bytes per
 * WMBusIdentitySettingId. The constructors store a fresh copy of the identity and of the id list,
 * and readPayload overwrites these fields from a received payload.
 */
package com.selvomex.meterdriver.kmp.commands.gcdcommands;

import java.util.ArrayList;
import java.util.List;
import app.telegram.model.CommandId;
import app.telegram.model.CommandWithEnumId;
import app.telegram.model.KmpBuffer;

public class GetWMBusIdentitySettingsCommand extends CommandWithEnumId {

    public GcdSubCommandType subCommandId = GcdSubCommandType.GetWMBusIdentitySettings;

    public int version = 1;
    public WMBusIdentity wmBusIdentity;
    public List<WMBusIdentitySettingId> settingIds= new ArrayList<>();

    public GetWMBusIdentitySettingsCommand(){
        this(new WMBusIdentity(), new ArrayList<WMBusIdentitySettingId>());
    }

    @Override
    protected void readPayload(KmpBuffer data) throws Exception {
        if (data==null) throw new IllegalArgumentException("data");
        int payloadOffset = 1;

        // 13 bytes cover the fixed head before the count is known: 1 sub-command byte, 8 identity
        // bytes, 2 version bytes and 2 count bytes.
        data.requireAvailable(payloadOffset + 12);

        data.expectSubCommand(GcdSubCommandType.GetWMBusIdentitySettings);

        wmBusIdentity.read(data);

        version = data.readUnsignedShort();

        int settingCount = data.readUnsignedShort();

        settingIds.clear();

        // Each id takes two bytes, so a count of 3 needs 6 more bytes; the count is read unsigned,
        // so it is at most 65535.
        data.requireAvailable(settingCount*2);

        for (int i = 0; i < settingCount; i++) {
            settingIds.add(data.readIntEnum(WMBusIdentitySettingId.DataSamplingInterval));
        }

    }

    @Override
    protected void writePayload(KmpBuffer data) {

        data.writeByteEnum(subCommandId);

        wmBusIdentity.write(data);

        data.writeShort(version);

        data.writeShort(settingIds.size());

        for(WMBusIdentitySettingId settingId : settingIds){
            data.writeIntEnum(settingId);
        }
    }

    @Override
    public String toString() {
        return String.format("%s, subCommandType = %s}",
                super.toString(), subCommandId);
    }

    public GetWMBusIdentitySettingsCommand(WMBusIdentity identity, List<WMBusIdentitySettingId> settingIds){
        super(CommandId.GCDCommand);

        // Both branches build a plain WMBusIdentity, so only the eight base identity bytes are
        // kept, not the extended fields.
        if (identity instanceof WMBusExtendedIdentity){
            this.wmBusIdentity = new WMBusIdentity((WMBusExtendedIdentity)identity);
        }
        else
            this.wmBusIdentity = new WMBusIdentity(identity);

        this.settingIds.clear();
        this.settingIds.addAll(settingIds);
    }
}
