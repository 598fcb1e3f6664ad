package devicelist;

import app.telegram.model.CommandId;
import app.telegram.model.CommandWithEnumId;
import app.telegram.model.KmpBuffer;
import meter.inventory.InventoryCommandId;

/**
 * Asks a gateway for the devices attached to it (meter-module command, GetDeviceList sub-command).
 */
public class GetDeviceListCommand extends CommandWithEnumId {

    public GetDeviceListCommand() {
        super(CommandId.MeterModule);
    }

    @Override
    protected void readPayload(KmpBuffer data) throws Exception {
        data.expectSubCommand(InventoryCommandId.GetDeviceList);
    }

    @Override
    protected void writePayload(KmpBuffer data) {
        data.writeByteEnum(InventoryCommandId.GetDeviceList);
    }
}
