/*
 * KMP command that writes bytes to EEPROM. After the command id handled by CommandWithEnumId, its
 * payload is a two-byte page address, a two-byte address, a count byte and count data bytes, read
 * and written in that order.
 */
package kmp.eeprom;

import app.telegram.model.CommandId;
import app.telegram.model.CommandWithEnumId;
import app.telegram.model.KmpBuffer;

import java.util.Locale;

public class WriteEepromCommand extends CommandWithEnumId
{
    public WriteEepromCommand()
    {
        super(CommandId.WriteEeprom);
    }

    private short pageAddress;
    private short address;

    private byte[] dataBytes;

    @Override
    protected void readPayload(KmpBuffer data) throws Exception
    {
        if (data == null) throw new IllegalArgumentException("data");

        // Six bytes are checked, one more than the five-byte header, so at least one data byte
        // must follow.
        data.requireAvailable(6);

        this.pageAddress = data.readShort();
        this.address = data.readShort();
        byte count = data.readByte();

        data.requireAvailable(count);
        this.dataBytes = data.readBytes(count);
    }

    @Override
    protected void writePayload(KmpBuffer data)
    {
        if (data == null) throw new IllegalArgumentException("data");
        if (this.dataBytes == null) throw new IllegalArgumentException("dataBytes must be present");
        // Only lengths 1 to 64 pass, so the length fits in the single count byte.
        if (this.dataBytes.length <= 0 || this.dataBytes.length > 64) throw new IllegalArgumentException("dataBytes length must be between 0 and 64");

        data.writeShort(pageAddress);
        data.writeShort(address);
        data.writeByte((byte)this.dataBytes.length);
        data.writeBytes(this.dataBytes);
    }

    @Override
    public String toString()
    {
        return String.format(Locale.getDefault(), "%s, address: %d, NoOfBytes: %d",
                super.toString(), this.address, this.dataBytes != null ? this.dataBytes.length : 0);
    }

}
