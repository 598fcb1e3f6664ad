package reader.protocol.command;

import telegram.ExtendedCommandCode;

/**
 * Asks the converter for its status (answered by a ConfigResponse with battery level and power).
 */
public class GetStatusCommand extends ConverterCommand {
    public GetStatusCommand() {
        super(ExtendedCommandCode.GET_STATUS_FRAME);
    }

    @Override
    protected byte[] data() {
        return new byte[0];
    }
}
