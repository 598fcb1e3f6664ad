/*
 * Decodes a log readout reply. After the sub-command check it reads a header of log type, entry
 * count, register count, two log IDs and an info word, then the entries themselves. The first
 * entry carries full registers; each later one carries only values whose headers come from the
 * entry parsed just before it, so entries must be decoded in wire order. Entries are keyed by log
 * ID in a TreeMap, so toString lists them in ascending ID order even though they are read with
 * falling IDs. writePayload sends only the sub-command and log type.
 */
package app.log.config;

import app.telegram.model.CommandId;
import app.telegram.model.CommandWithByteId;
import app.telegram.model.KmpBuffer;
import kmp.error.KmpException;
import kmp.message.KmpRegister;
import meter.base.FlagUtil;
import meter.base.StringUtil;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class represents the KMP log entries response.
 */
public class LogEntriesResponse extends CommandWithByteId {

    /**
     * Logged entries by log ID.
     */
    public Map<Long,LogEntry> logs = new TreeMap<>();
    /**
     * Log type (daily/monthly log etc.)
     */
    public LogConfigType config;
    /**
     * Number of expected logs
     */
    public short entryCount;
    /**
     * Number of registers in the expected reponse.
     */
    public byte registerCount;
    /**
     * ID of oldest log
     */
    public long firstLogId;
    /**
     * ID of latest log
     */
    public long latestLogId;
    /**
     * Info about ecxeption/status
     */
    public int info;
    /**
     * Command response id.
     */
    public LogSubCommand subCommand;

    public LogEntriesResponse(LogSubCommand cmd) {
        super(CommandId.GetCompressedLog);
        this.subCommand = cmd;
    }

    @Override
    protected void readPayload(KmpBuffer data) throws Exception {
        if (data == null) {
            throw new IllegalArgumentException("data");
        }


        LogSubCommand tempSubCommandId = data.readByteEnum(LogSubCommand.GetLogConfiguration);
        // The expected sub-command is the one passed to the constructor; a reply carrying any
        // other is refused.
        if (tempSubCommandId != subCommand) {
            throw new KmpException(String.format("SubCommandId should have been %s, but was %s", subCommand, tempSubCommandId));
        }

        data.ensureAvailable(16, "Miss data that should be even if there returned an empty log");

        config = data.readByteEnum(LogConfigType.ConfigLog);

        // entryCount is a signed short, so a negative value makes the entry loop below run zero
        // times.
        entryCount = data.readShort();
        registerCount = data.readByte();

        firstLogId = data.readLong();
        latestLogId = data.readLong();
        info = data.readShort();

        // Replaced on every read so entries from an earlier reply do not survive.
        logs = new TreeMap<>();

        // When info carries InvalidRequest (0x200), InternalError (0x400) or
        // AccessRightsNotSufficient (0x1000), the header fields are kept but no entries are
        // parsed, leaving logs empty.
        if (FlagUtil.hasFlag(info, LogErrorCode.InvalidRequest.convert()) || FlagUtil.hasFlag(info, LogErrorCode.InternalError.convert()) || FlagUtil.hasFlag(info, LogErrorCode.AccessRightsNotSufficient.convert()))
            return;

        // IDs count down from firstLogId: with firstLogId 100 and entryCount 3, the entries get
        // IDs 100, 99 and 98, with 99 decoded against 100 and 98 against 99.
        long current = firstLogId;
        for (int i = 0; i < entryCount; i++) {
            // registerCount is widened unsigned, so 0xC8 means 200 registers per entry.
            LogEntry logEntry = new LogEntry(registerCount & 0xFF);
            logEntry.logId = current;
            // Only the first entry, read while the map is still empty, holds full register
            // headers.
            if (logs.size() == 0) {
                logEntry.read(data);
            } else {
                // current + 1 is the ID of the entry stored in the previous iteration.
                logEntry.readDelta(data, logs.get(Long.valueOf(current + 1)));
            }
            logs.put(current, logEntry);
            current --;
        }
    }

    @Override
    protected void writePayload(KmpBuffer data) {
        data.writeByteEnum(subCommand);
        data.writeByteEnum(config);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.getDefault(), "%s, SubCommandId = %s, KmpLoggerType = %s, NumberOfEntries = %d, NumberOfRegisters = %d%s",
                super.toString(), subCommand, config, entryCount, registerCount,
                StringUtil.LINE_SEPARATOR));
        sb.append(String.format(Locale.getDefault(), "FirstLogId = %d, LatestLogId = %d, Info = %s%s", firstLogId, latestLogId, info, StringUtil.LINE_SEPARATOR));
        sb.append(String.format("Logger Entries:%s", StringUtil.LINE_SEPARATOR));
        for (Map.Entry<Long, LogEntry> entry : logs.entrySet()) {
            sb.append(String.format(Locale.getDefault(), "  Log ID %d Registers:%s", entry.getKey(), StringUtil.LINE_SEPARATOR));
            for (KmpRegister reg : entry.getValue().registers) {
                sb.append(String.format("    %s%s", reg, StringUtil.LINE_SEPARATOR));
            }
        }
        return sb.toString();

    }

}
