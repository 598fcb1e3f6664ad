/*
 * Models the MeterModule response that carries the inventory list. readPayload checks the
 * GetInventoryList sub-command and reads a one-byte count. For each entry it skips six bytes and
 * then reads a six-byte InventoryListEntry, so each entry spans twelve bytes. writePayload writes
 * the sub-command, the count and the entries. toString prints one hex-formatted line per entry, or
 * a no-devices line when there are none.
 */
package meter.inventory;

import app.telegram.model.CommandId;
import app.telegram.model.CommandWithByteId;
import app.telegram.model.KmpBuffer;
import app.module.ModuleTypeResponse;
import meter.base.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class InventoryListResponse extends CommandWithByteId {
    public InventoryCommandId subCommandId;
    /**
     * This stays null until readPayload runs or a caller assigns it, and writePayload needs it to
     * be set.
     */
    public List<InventoryListEntry> entries;

    public InventoryListResponse() {
        super(CommandId.MeterModule);
        subCommandId = InventoryCommandId.GetInventoryList;
    }

    @Override
    protected void readPayload(KmpBuffer data) throws Exception {
        if (data == null) {
            throw new IllegalArgumentException("data");
        }

        data.expectSubCommand(InventoryCommandId.GetInventoryList);

        entries = new ArrayList<InventoryListEntry>();

        byte listLenght = data.readByte();

        // For example, a count of 3 makes this loop consume 3 × (6 + 6) = 36 bytes after the count
        // byte.
        for (int i = 0; i < listLenght; i++) {
            data.skip(6); // skip unknown bytes
            InventoryListEntry entry = new InventoryListEntry();
            entry.read(data);
            entries.add(entry);
        }
    }

    @Override
    protected void writePayload(KmpBuffer data) {
        if (data == null) {
            throw new IllegalArgumentException("data");
        }

        data.writeByteEnum(subCommandId);

        // The entry count goes out as a single byte just before the entries.
        data.writeByte((byte) entries.size());

        for (InventoryListEntry entry : entries) {
            entry.write(data);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append(String.format("%s, SubCommandId = %s%s", super.toString(), subCommandId, StringUtil.NEW_LINE));

        if ((entries != null) && (entries.size() > 0)) {
            sb.append(StringUtil.NEW_LINE);

            sb.append(String.format("InventoryList:%s", StringUtil.NEW_LINE));

            for (InventoryListEntry entry : entries) {
                // The address is masked to 16 bits and printed as four hex digits, and the two
                // module type bytes are joined as hex. So address 0x0102 with type bytes 0x01 and
                // 0x2A prints Address = 0102, ModuleType = 012A.
                sb.append(String.format(Locale.getDefault(), "Address = %04X, ModuleType = %02X%02X SoftwareRevision = %s%d", entry.address & 0xFFFF, entry.moduleTypeHigh, entry.moduleTypeLow, ModuleTypeResponse.formatSoftwareRevision(entry.softwareRevisionLetter), entry.softwareRevisionNumber));

                sb.append(StringUtil.NEW_LINE);
            }
        } else {
            sb.append(StringUtil.NEW_LINE);

            sb.append((String.format("No devices in inventory list")));

        }

        return sb.toString();
    }
}
