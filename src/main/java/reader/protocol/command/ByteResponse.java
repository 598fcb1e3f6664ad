package reader.protocol.command;

import telegram.Frame;
import telegram.TelegramSnapshot;

/**
 * The converter's answer to BLUETOOTH_SET_DEVICE_NAME. The more flag tells success.
 */
public class ByteResponse extends TelegramSnapshot {
    public ByteResponse(Frame frame) {
        super(frame);
    }
}
