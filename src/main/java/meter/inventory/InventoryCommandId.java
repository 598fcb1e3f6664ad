/*
 * Lists the MeterModule sub-command codes and maps each one-byte code back to its constant through
 * a shared ByteEnumMap built from the enum class.
 */
package meter.inventory;

import meter.base.ByteEnum;
import meter.base.ByteEnumMap;

public enum InventoryCommandId implements ByteEnum<InventoryCommandId> {
    GetInventoryList(0x05),
    GetDeviceList(0x06);

    private static ByteEnumMap<InventoryCommandId> lookup = new ByteEnumMap<InventoryCommandId>(InventoryCommandId.class);
    private final byte code;

    InventoryCommandId(int code) {
        this.code = (byte) code;
    }

    @Override
    public byte convert() {
        return this.code;
    }

    /**
     * This reads the same shared map as fromCode, so the result depends only on the byte and not
     * on which constant the method is called on.
     */
    @Override
    public InventoryCommandId convert(byte value) {
        return InventoryCommandId.lookup.get(value);
    }

    public static InventoryCommandId fromCode(byte value) {
        return InventoryCommandId.lookup.get(value);
    }
}
