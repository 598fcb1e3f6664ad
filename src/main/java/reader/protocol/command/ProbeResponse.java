package reader.protocol.command;

import telegram.Frame;
import telegram.TelegramSnapshot;

/**
 * The converter's answer to BOOTLOAD and BOOTLOAD_V2; its data is the boot seed. The more flag tells success.
 */
public class ProbeResponse extends TelegramSnapshot {
    public ProbeResponse(Frame frame) {
        super(frame);
    }
}
