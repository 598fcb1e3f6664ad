package reader.protocol.command;

import telegram.Frame;
import telegram.TelegramSnapshot;

/**
 * Answer to GET_STATUS_FRAME. Data: revision (the battery level in percent) | flags (b0 external
 * power enabled).
 */
public class ConfigResponse extends TelegramSnapshot {
    public final int revision;
    public final boolean powerEnabled;

    public ConfigResponse(Frame frame) {
        super(frame);
        revision = data.length > 0 ? data[0] & 0xff : 0;
        powerEnabled = data.length > 1 && (data[1] & 1) != 0;
    }
}
