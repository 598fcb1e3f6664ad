package devicelist;

import app.telegram.model.KmpBuffer;
import app.telegram.model.KmpPayload;

/**
 * One device attached to a gateway: its two-byte KMP address.
 */
public class DeviceEntry implements KmpPayload {
    public int address;

    @Override
    public void write(KmpBuffer data) {
        data.writeUnsignedShort(address);
    }

    @Override
    public void read(KmpBuffer data) throws Exception {
        address = data.readUnsignedShort();
    }
}
