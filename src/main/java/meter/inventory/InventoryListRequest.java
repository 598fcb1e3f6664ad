/*
 * Models the MeterModule request that asks for the inventory list. The constructor fixes the
 * sub-command to GetInventoryList, and writePayload sends only that sub-command byte.
 */
package meter.inventory;

import app.telegram.model.CommandId;
import app.telegram.model.CommandWithEnumId;
import app.telegram.model.KmpBuffer;

public class InventoryListRequest extends CommandWithEnumId {
    public InventoryCommandId subCommandId;

    public InventoryListRequest() {
        super(CommandId.MeterModule);
        subCommandId = InventoryCommandId.GetInventoryList;
    }

    @Override
    protected void readPayload(KmpBuffer data) throws Exception {
        if (data == null) {
            throw new IllegalArgumentException("data");
        }

        // When reading, one byte comes before the sub-command, and expectSubCommand then checks
        // the next value against GetInventoryList.
        data.skip(1);
        data.expectSubCommand(InventoryCommandId.GetInventoryList);
    }

    @Override
    protected void writePayload(KmpBuffer data) {
        data.writeByteEnum(subCommandId);
    }

    @Override
    public String toString() {
        return String.format("%s, SubCommandId = %s", super.toString(), subCommandId);
    }
}
