package reader.protocol.command;

import telegram.CommandCode;
import telegram.ExtendedCommandCode;
import telegram.TelegramBuilder;

/**
 * A command to the radio converter: the application layer is the flags byte (0), the command code,
 * the sub command when the code is READY_CONVERTER_CMD, then the command data.
 */
abstract class ConverterCommand extends TelegramBuilder {
    private final CommandCode code;
    private final ExtendedCommandCode subCode;

    ConverterCommand(CommandCode code) {
        this(code, null);
    }

    ConverterCommand(ExtendedCommandCode subCode) {
        this(CommandCode.READY_CONVERTER_CMD, subCode);
    }

    private ConverterCommand(CommandCode code, ExtendedCommandCode subCode) {
        this.code = code;
        this.subCode = subCode;
    }

    protected abstract byte[] data();

    @Override
    protected byte[] buildPayload() {
        byte[] data = data();
        int head = subCode == null ? 2 : 3;
        byte[] bytes = new byte[head + data.length];
        bytes[0] = 0;
        bytes[1] = code.convert();
        if (subCode != null)
            bytes[2] = subCode.convert();
        System.arraycopy(data, 0, bytes, head, data.length);
        return bytes;
    }
}
