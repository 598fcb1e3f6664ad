package reader.protocol.command;

import telegram.ExtendedCommandCode;

/**
 * Sends a radio telegram to a meter right after the frame just heard from it.
 * Data: address(8) | option | keyB | timeout(4, LE, ms) | frame type | telegram bytes.
 * Answered by a NakResponse.
 */
public class TransparentNowCommand extends ConverterCommand {
    private final byte[] address;
    private final byte[] telegram;
    private final byte option;
    private final byte keyB;
    private final byte[] timeout;
    private final byte frameType;

    public TransparentNowCommand(byte[] address, byte[] telegram, byte option, byte keyB, byte[] timeout, byte frameType) {
        super(ExtendedCommandCode.TRANSPARENT_NOW);
        this.address = address;
        this.telegram = telegram;
        this.option = option;
        this.keyB = keyB;
        this.timeout = timeout;
        this.frameType = frameType;
    }

    @Override
    protected byte[] data() {
        byte[] bytes = new byte[15 + telegram.length];
        System.arraycopy(address, 0, bytes, 0, 8);
        bytes[8] = option;
        bytes[9] = keyB;
        System.arraycopy(timeout, 0, bytes, 10, 4);
        bytes[14] = frameType;
        System.arraycopy(telegram, 0, bytes, 15, telegram.length);
        return bytes;
    }
}
