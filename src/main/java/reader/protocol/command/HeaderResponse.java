package reader.protocol.command;

import java.util.Arrays;
import telegram.Frame;
import telegram.TelegramSnapshot;

/**
 * Answer to KMP_TUNNEL, one fragment back from the meter. Data: type | fragment flags (subtype) |
 * fragment sequence (status) | payload (data2).
 */
public class HeaderResponse extends TelegramSnapshot {
    public final byte type;
    public final byte subtype;
    public final byte status;
    public final byte[] data2;

    public HeaderResponse(Frame frame) {
        super(frame);
        type = data.length > 0 ? data[0] : 0;
        subtype = data.length > 1 ? data[1] : 0;
        status = data.length > 2 ? data[2] : 0;
        data2 = data.length > 3 ? Arrays.copyOfRange(data, 3, data.length) : new byte[0];
    }
}
