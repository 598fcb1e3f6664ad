/*
 * Builds and parses a list of logger types under the GetLogId sub-command. The payload is a count
 * byte followed by one byte per logger type. The layout matches LoggerTypeLogIdsCommand, except
 * that no 4-byte id follows each type.
 */
package app.log.config;

import app.telegram.model.CommandId;
import app.telegram.model.CommandWithEnumId;
import app.telegram.model.KmpBuffer;
import meter.base.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LoggerTypesCommand extends CommandWithEnumId {

    public LogSubCommand subCommandId = LogSubCommand.GetLogId;
    public List<LogConfigType> loggerTypes;

    public LoggerTypesCommand() {
        super(CommandId.GetCompressedLog);
    }

    @Override
    protected void readPayload(KmpBuffer kmpBuffer) throws Exception {

        if (kmpBuffer == null) {
            throw new IllegalArgumentException("data");
        }

        kmpBuffer.expectSubCommand(this.subCommandId);
        // The count byte is read as unsigned, from 0 to 255.
        int numberOfLogIdLoggers = kmpBuffer.readByte() & 0xFF;
        this.loggerTypes = new ArrayList<>();
        for (int i = 0; i < numberOfLogIdLoggers; i++) {
            // Each byte is mapped to a LogConfigType through the enum's own convert lookup.
            this.loggerTypes.add(LogConfigType.ConfigLog.convert(kmpBuffer.readByte()));
        }
    }

    @Override
    protected void writePayload(KmpBuffer kmpBuffer) {

        kmpBuffer.writeByteEnum(this.subCommandId);

        // Write number of loggers to check log id for
        kmpBuffer.writeByte((byte)this.loggerTypes.size());

        // write all KmpLoggerTypes to check log id for
        for (LogConfigType f: this.loggerTypes) {
            // Types are written in list order, one byte each, after the count byte.
            kmpBuffer.writeByte(f.convert());
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.getDefault(), "%s, SubCommandId = %s, NumberOfLoggers = %d%s",
                super.toString(), this.subCommandId, this.loggerTypes.size(), StringUtil.NEW_LINE));
        sb.append("KmpLoggerTypes: ");
        for (LogConfigType l : this.loggerTypes) {
            sb.append(l + ", ");
        }
        return sb.toString();
    }
}
