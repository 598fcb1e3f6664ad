package reader.protocol.command;

import telegram.ConnectionCommand;
import telegram.ExtendedCommandCode;

/**
 * Opens, keeps alive or closes the converter's secured session to a meter.
 * Data: command | address(8) | counter(2, LE) | session key (16, absent when null).
 * Answered by a StateResponse.
 */
public class SecuritySessionCommand extends ConverterCommand {
    private final ConnectionCommand command;
    private final byte[] address;
    private final short counter;
    private final byte[] key;

    public SecuritySessionCommand(ConnectionCommand command, byte[] address, short counter, byte[] key) {
        super(ExtendedCommandCode.SECURITY_SESSION_CONTROL);
        this.command = command;
        this.address = address;
        this.counter = counter;
        this.key = key;
    }

    @Override
    protected byte[] data() {
        int keyLength = key == null ? 0 : key.length;
        byte[] bytes = new byte[11 + keyLength];
        bytes[0] = command.convert();
        System.arraycopy(address, 0, bytes, 1, 8);
        bytes[9] = (byte) counter;
        bytes[10] = (byte) (counter >> 8);
        if (key != null)
            System.arraycopy(key, 0, bytes, 11, keyLength);
        return bytes;
    }
}
