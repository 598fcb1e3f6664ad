package reader.protocol.command;

import telegram.CommandCode;

/**
 * Writes a chunk of firmware into the converter's EEPROM.
 * Data: address(4, BE) | length | bytes. Answered by a TimeoutResponse.
 */
public class WriteEepromExtendedCommand extends ConverterCommand {
    private final int address;
    private final byte[] chunk;

    public WriteEepromExtendedCommand(int address, byte[] chunk) {
        super(CommandCode.WRITE_TO_EEPROM_EXTENDED_ADDRESS);
        this.address = address;
        this.chunk = chunk;
    }

    @Override
    protected byte[] data() {
        byte[] bytes = new byte[5 + chunk.length];
        Sections.putInt(bytes, 0, address);
        bytes[4] = (byte) chunk.length;
        System.arraycopy(chunk, 0, bytes, 5, chunk.length);
        return bytes;
    }
}
