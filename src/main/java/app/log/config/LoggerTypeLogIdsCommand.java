/*
 * Pairs logger types with log ids under the GetLogId sub-command. The payload is a count byte,
 * then for each pair one logger-type byte and a 4-byte id. readPayload builds a HashMap from these
 * pairs. writePayload walks the map's entries, so the order on the wire follows HashMap iteration
 * order and not the order the pairs were received.
 */
package app.log.config;

import app.telegram.model.CommandId;
import app.telegram.model.CommandWithByteId;
import app.telegram.model.KmpBuffer;
import kmp.error.KmpException;
import meter.base.StringUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LoggerTypeLogIdsCommand extends CommandWithByteId {

    public LogSubCommand subCommandId = LogSubCommand.GetLogId;
    public HashMap<LogConfigType, Integer> loggerTypeLogIds;

    public LoggerTypeLogIdsCommand() {
        super(CommandId.GetCompressedLog);
    }

    @Override
    protected void readPayload(KmpBuffer kmpBuffer) throws Exception {

        if (kmpBuffer == null) {
            throw new IllegalArgumentException("data");
        }

        kmpBuffer.requireAvailable(2);

        // Rejects any other sub-command with a KmpException that names both values.
        LogSubCommand readSubCommand = kmpBuffer.readByteEnum(LogSubCommand.GetLogConfiguration);
        if (readSubCommand != this.subCommandId) {
            throw new KmpException(String.format("SubCommandId should have been %s, but was %s", this.subCommandId,
                    readSubCommand));
        }

        int numberOfLogIdLoggers = kmpBuffer.readByte() & 0xFF;
        this.loggerTypeLogIds = new HashMap<>();
        for (int i = 0; i < numberOfLogIdLoggers; i++) {
            // Java evaluates arguments left to right, so the type byte is read before the 4-byte
            // id, which matches the wire order. A repeated type overwrites the earlier id, so the
            // map can end up smaller than the count byte.
            this.loggerTypeLogIds.put(LogConfigType.ConfigLog.convert(kmpBuffer.readByte()), kmpBuffer.readInt());
        }
    }

    @Override
    protected void writePayload(KmpBuffer kmpBuffer) {

        kmpBuffer.writeByteEnum(this.subCommandId);

        // Write number of loggers to check log id for
        if (this.loggerTypeLogIds != null) {
            // When the map is null, only the sub-command byte is written, with no count. The byte
            // cast keeps only the low 8 bits of the size.
            kmpBuffer.writeByte((byte) loggerTypeLogIds.size());

            // write all KmpLoggerTypes to check log id for with last log id
            for (Map.Entry<LogConfigType, Integer> entry : this.loggerTypeLogIds.entrySet()) {
                // Each entry is written as its type byte followed by its 4-byte id.
                kmpBuffer.writeByte(entry.getKey().convert());
                kmpBuffer.writeInt(entry.getValue());
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.getDefault(), "%s, SubCommandId = %s, NumberOfLoggerTypeLogIds = %d%s",
                super.toString(), this.subCommandId, this.loggerTypeLogIds.size(), StringUtil.NEW_LINE));
        sb.append(String.format("LoggerType Log ID (newest):%s", StringUtil.NEW_LINE));
        for (Map.Entry<LogConfigType, Integer> entry : this.loggerTypeLogIds.entrySet()) {
            sb.append(String.format(Locale.getDefault(), "LoggerType = %s, LogID = %d%s",
                    entry.getKey(), entry.getValue(), StringUtil.NEW_LINE));
        }
        return sb.toString();
    }
}
