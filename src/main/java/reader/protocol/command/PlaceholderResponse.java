package reader.protocol.command;

import telegram.Frame;
import telegram.TelegramSnapshot;

/**
 * The converter's answer to BLUETOOTH_HARDWARE_RESET. The more flag tells success.
 */
public class PlaceholderResponse extends TelegramSnapshot {
    public PlaceholderResponse(Frame frame) {
        super(frame);
    }
}
