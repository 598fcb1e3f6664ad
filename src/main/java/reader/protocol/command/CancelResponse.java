package reader.protocol.command;

import telegram.Frame;
import telegram.TelegramSnapshot;

/**
 * The converter's answer to WRITE_TO_EEPROM. The more flag tells success.
 */
public class CancelResponse extends TelegramSnapshot {
    public CancelResponse(Frame frame) {
        super(frame);
    }
}
