/*
 * Decodes and encodes the log configuration reply of the GetCompressedLog command. The reply is
 * laid out as a sub-command byte, a log type byte, a one-byte register count, and one int-coded
 * register ID per register. readPayload fills config and appends to registers, and writePayload
 * emits the same fields in the same order, so the two stay mirror images.
 */
package app.log.config;

import app.telegram.model.CommandId;
import app.telegram.model.CommandWithEnumId;
import app.telegram.model.KmpBuffer;
import kmp.error.KmpException;
import kmp.message.RegisterId;
import meter.base.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the KMP log configuration response.
 */
public class LogConfigurationResponse extends CommandWithEnumId {

    /**
     * List of logged registers.
     */
    public List<RegisterId> registers = new ArrayList<>();
    /**
     * Log type (daily/monthly log etc.)
     */
    public LogConfigType config;
    /**
     * Command response id.
     */
    public LogSubCommand subCommand = LogSubCommand.GetLogNextFormat;

    public LogConfigurationResponse() {
        super(CommandId.GetCompressedLog);
    }

    @Override
    protected void readPayload(KmpBuffer data) throws Exception {
        if (data == null) {
            throw new IllegalArgumentException("data");
        }

        // Only the sub-command and log type bytes are required before reading starts.
        data.requireAvailable(2);
        LogSubCommand tempSubCommandId = data.readByteEnum(LogSubCommand.GetLogConfiguration);
        // A reply for another sub-command is rejected with a KmpException rather than parsed with
        // the wrong layout.
        if (tempSubCommandId != subCommand) {
            throw new KmpException(String.format("SubCommandId should have been %s, but was %s", subCommand, tempSubCommandId));
        }

        config = data.readByteEnum(LogConfigType.ConfigLog);
        // The count is read unsigned, so a byte of 0xC8 gives 200 registers rather than -56.
        int numberOfRegisters = data.readByte() & 0xFF;

        // IDs are appended, in wire order, to whatever registers already holds.
        for (int i = 0; i < numberOfRegisters; i++) {
            registers.add(data.readIntEnum(RegisterId.Volume1));
        }
    }

    @Override
    protected void writePayload(KmpBuffer data) {
        data.writeByteEnum(subCommand);
        data.writeByteEnum(config);
        // The count goes out in a single byte, so the list has to fit in that one count byte.
        data.writeByteChecked(registers.size());
        for (RegisterId registerId : registers) {
            data.writeIntEnum(registerId);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%s, SubCommandId = %s, KmpLoggerType = %s%s",
                super.toString(), subCommand, config,
                StringUtil.LINE_SEPARATOR));
        sb.append("RegisterIds: ");
        for (RegisterId r : registers) {
            sb.append(r + ", ");
        }
        return sb.toString();
    }


}
