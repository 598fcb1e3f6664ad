/*
 * Decodes the settings reply: after the sub-command byte and a two-byte version, the rest of the
 * payload is a run of WMBusIdentitySetting entries. writePayload writes the same layout back from
 * the settings array, and toString lists one setting per line.
 */
package com.selvomex.meterdriver.kmp.commands.gcdcommands;

import java.util.ArrayList;
import java.util.List;
import app.telegram.model.CommandId;
import app.telegram.model.CommandWithByteId;
import app.telegram.model.KmpBuffer;
import meter.base.StringUtil;

public class GetWMBusIdentitySettingsResponse extends CommandWithByteId {

    public GcdSubCommandType subCommandId = GcdSubCommandType.GetWMBusIdentitySettings;

    public int version = 1;

    public WMBusIdentitySetting[] settings;

    @Override
    protected void readPayload(KmpBuffer Data) throws Exception {
        Data.expectSubCommand(subCommandId);


        version = Data.readUnsignedShort();

        List<WMBusIdentitySetting> settings = new ArrayList<>();

        // No count is sent, so the end of the buffer marks the last setting. A trailing fragment
        // too short for a setting makes the WMBusIdentitySetting constructor throw
        // IllegalArgumentException.
        while (Data.hasRemaining()){
            settings.add(new WMBusIdentitySetting(Data));
        }

        // When no bytes follow the version, the loop never runs and the result is an empty array.
        this.settings = settings.toArray(new WMBusIdentitySetting[settings.size()]);

    }

    @Override
    protected void writePayload(KmpBuffer Data) {
        Data.writeByteEnum(subCommandId);

        Data.writeShort(version);

        for(WMBusIdentitySetting setting : settings){
            setting.encode(Data);
        }
    }

    public GetWMBusIdentitySettingsResponse(){
        super(CommandId.GCDCommand);
    }

    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();

        builder.append(String.format("%s, SubCommandId = %s, version = %x",
                super.toString(), subCommandId, version));

        builder.append(StringUtil.newLine);

        builder.append(String.format("Values: %s", StringUtil.newLine));

        for (WMBusIdentitySetting setting : settings){
            builder.append(String.format(" - %s %s", setting, StringUtil.newLine));
        }

        return builder.toString();
    }
}
