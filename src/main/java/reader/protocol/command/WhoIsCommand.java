package reader.protocol.command;

import telegram.CommandCode;

/**
 * Asks the converter for its unit type and firmware version (answered by a VersionResponse).
 */
public class WhoIsCommand extends ConverterCommand {
    public WhoIsCommand() {
        super(CommandCode.WHO_IS);
    }

    @Override
    protected byte[] data() {
        return new byte[0];
    }
}
