package reader.protocol.command;

import telegram.Frame;
import telegram.TelegramSnapshot;

/**
 * The converter's answer to the debug SET_TEST_MASK. The more flag tells success.
 */
public class IntResponse extends TelegramSnapshot {
    public IntResponse(Frame frame) {
        super(frame);
    }
}
