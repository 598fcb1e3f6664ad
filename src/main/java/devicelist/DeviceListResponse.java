/*
 * readPayload checks the sub-command, then reads a count byte and that many DeviceEntry addresses
 * into a new list. writePayload writes the same layout from devices.
 */
package devicelist;

import app.telegram.model.CommandId;
import app.telegram.model.CommandWithByteId;
import app.telegram.model.KmpBuffer;
import meter.inventory.InventoryCommandId;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply to GetDeviceListCommand: the sub-command, a one-byte count, then that many device entries.
 */
public class DeviceListResponse extends CommandWithByteId {
    public List<DeviceEntry> devices;

    public DeviceListResponse() {
        super(CommandId.MeterModule);
    }

    @Override
    protected void readPayload(KmpBuffer data) throws Exception {
        data.expectSubCommand(InventoryCommandId.GetDeviceList);
        devices = new ArrayList<>();
        // Masking makes the count unsigned, so a byte 0xC8 gives 200 entries rather than -56.
        int count = data.readByte() & 0xFF;
        for (int i = 0; i < count; i++) {
            DeviceEntry entry = new DeviceEntry();
            entry.read(data);
            devices.add(entry);
        }
    }

    @Override
    protected void writePayload(KmpBuffer data) {
        data.writeByteEnum(InventoryCommandId.GetDeviceList);
        data.writeByte((byte) devices.size());
        for (DeviceEntry entry : devices) {
            entry.write(data);
        }
    }
}
