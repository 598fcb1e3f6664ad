package reader.protocol.command;

import telegram.Frame;
import telegram.TelegramSnapshot;

/**
 * The converter's answer to WRITE_TO_EEPROM_EXTENDED_ADDRESS; its data is the boot seed. The more flag tells success.
 */
public class TimeoutResponse extends TelegramSnapshot {
    public TimeoutResponse(Frame frame) {
        super(frame);
    }
}
