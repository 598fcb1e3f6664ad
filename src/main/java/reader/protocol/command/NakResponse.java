package reader.protocol.command;

import telegram.Frame;
import telegram.TelegramSnapshot;

/**
 * The converter's answer to TRANSPARENT_NOW: set when the telegram was accepted. The more flag tells success.
 */
public class NakResponse extends TelegramSnapshot {
    public NakResponse(Frame frame) {
        super(frame);
    }
}
