package reader.protocol.command;

import telegram.Frame;
import telegram.TelegramSnapshot;

/**
 * The converter's answer to the debug SET_DEBUG_MASK. The more flag tells success.
 */
public class ShortResponse extends TelegramSnapshot {
    public ShortResponse(Frame frame) {
        super(frame);
    }
}
