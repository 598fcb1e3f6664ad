package reader.protocol.command;

import telegram.Frame;
import telegram.TelegramSnapshot;

/**
 * The converter's answer to TRANSPARENT: set when the telegram was queued. The more flag tells success.
 */
public class ErrorResponse extends TelegramSnapshot {
    public ErrorResponse(Frame frame) {
        super(frame);
    }
}
