package reader.protocol.command;

import telegram.Frame;
import telegram.TelegramSnapshot;

/**
 * The converter's answer to SET_SNOOS_MODE. The more flag tells success.
 */
public class AckResponse extends TelegramSnapshot {
    public AckResponse(Frame frame) {
        super(frame);
    }
}
