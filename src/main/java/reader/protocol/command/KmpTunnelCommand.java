package reader.protocol.command;

import telegram.ExtendedCommandCode;

/**
 * One fragment of a KMP exchange tunnelled through the open session.
 * Data: type | session counter | fragment flags | fragment sequence | payload (at most 104 bytes,
 * which makes the longest frame 127 bytes). Answered by a HeaderResponse.
 */
public class KmpTunnelCommand extends ConverterCommand {
    private final byte type;
    private final byte counter;
    private final byte flags;
    private final byte sequence;
    private final byte[] payload;

    public KmpTunnelCommand(byte type, byte counter, byte flags, byte sequence, byte[] payload) {
        super(ExtendedCommandCode.KMP_TUNNEL);
        this.type = type;
        this.counter = counter;
        this.flags = flags;
        this.sequence = sequence;
        this.payload = payload;
    }

    @Override
    protected byte[] data() {
        byte[] bytes = new byte[4 + payload.length];
        bytes[0] = type;
        bytes[1] = counter;
        bytes[2] = flags;
        bytes[3] = sequence;
        System.arraycopy(payload, 0, bytes, 4, payload.length);
        return bytes;
    }
}
