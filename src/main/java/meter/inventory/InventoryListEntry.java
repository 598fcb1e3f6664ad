/*
 * Holds one inventory list item and encodes it as six bytes: an unsigned 16-bit address, then four
 * single bytes for module type high and low and for software revision letter and number. read and
 * write use the same field order and widths.
 */
package meter.inventory;

import app.telegram.model.KmpBuffer;
import app.telegram.model.KmpPayload;

public class InventoryListEntry implements KmpPayload
{
    public int address;
    public byte moduleTypeHigh;
    public byte moduleTypeLow;
    public byte softwareRevisionLetter;
    public byte softwareRevisionNumber;

    @Override
    public void write(KmpBuffer data)
    {
        data.writeUnsignedShort(address);
        data.writeByte(moduleTypeHigh);
        data.writeByte(moduleTypeLow);
        data.writeByte(softwareRevisionLetter);
        data.writeByte(softwareRevisionNumber);
    }

    @Override
    public void read(KmpBuffer data) throws Exception
    {
        address = data.readUnsignedShort();
        moduleTypeHigh = data.readByte();
        moduleTypeLow = data.readByte();
        softwareRevisionLetter = data.readByte();
        softwareRevisionNumber = data.readByte();
    }
}
