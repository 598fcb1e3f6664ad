package reader.protocol.command;

import telegram.ExtendedCommandCode;

/**
 * Queues a radio telegram for a meter; the converter sends it when the meter is next heard.
 * Data: address(8) | option | telegram bytes. Answered by an ErrorResponse.
 */
public class TransparentCommand extends ConverterCommand {
    private final byte[] address;
    private final byte[] telegram;
    private final byte option;

    public TransparentCommand(byte[] address, byte[] telegram, byte option) {
        super(ExtendedCommandCode.TRANSPARENT);
        this.address = address;
        this.telegram = telegram;
        this.option = option;
    }

    @Override
    protected byte[] data() {
        byte[] bytes = new byte[9 + telegram.length];
        System.arraycopy(address, 0, bytes, 0, 8);
        bytes[8] = option;
        System.arraycopy(telegram, 0, bytes, 9, telegram.length);
        return bytes;
    }
}
