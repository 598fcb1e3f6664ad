package reader.protocol.command;

import telegram.Frame;
import telegram.TelegramSnapshot;

/**
 * The converter's answer to the debug GET_VERSION. The more flag tells success.
 */
public class StringResponse extends TelegramSnapshot {
    public StringResponse(Frame frame) {
        super(frame);
    }
}
