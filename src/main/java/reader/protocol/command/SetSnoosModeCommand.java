package reader.protocol.command;

import telegram.ExtendedCommandCode;
import telegram.MbusMode;

/**
 * Sets the converter's listening mode; data is the mode byte. Answered by an AckResponse.
 */
public class SetSnoosModeCommand extends ConverterCommand {
    private final MbusMode mode;

    public SetSnoosModeCommand(MbusMode mode) {
        super(ExtendedCommandCode.SET_SNOOS_MODE);
        this.mode = mode;
    }

    @Override
    protected byte[] data() {
        return new byte[]{mode.convert()};
    }
}
