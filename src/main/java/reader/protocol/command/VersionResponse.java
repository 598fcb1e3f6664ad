package reader.protocol.command;

import java.util.Locale;
import telegram.Frame;
import telegram.TelegramSnapshot;

/**
 * Answer to WHO_IS. Data: unit type(2) | firmware version. text is the unit type in hex ("860B"),
 * code the firmware version (0xFF when the converter holds no firmware).
 */
public class VersionResponse extends TelegramSnapshot {
    public final int code;
    public final String text;

    public VersionResponse(Frame frame) {
        super(frame);
        if (data.length >= 3) {
            text = String.format(Locale.ROOT, "%02X%02X", data[0], data[1]);
            code = data[2] & 0xff;
        } else {
            text = "";
            code = 0xff;
        }
    }
}
