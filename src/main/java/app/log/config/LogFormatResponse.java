/*
 * Decodes the log format reply: sub-command, log type, register count, latest log ID and info
 * word, followed by one register header per logged register. The entries hold only decoded headers
 * (ID, unit, size and scale), which toString prints. writePayload writes the header fields and
 * then each register through its own write method.
 */
package app.log.config;

import app.telegram.model.CommandId;
import app.telegram.model.CommandWithByteId;
import app.telegram.model.KmpBuffer;
import kmp.factory.RegisterFactory;
import kmp.message.KmpRegister;
import meter.base.FlagUtil;
import meter.base.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This class represents the KMP log format response.
 */
public class LogFormatResponse extends CommandWithByteId {

    /**
     * List of logged registers.
     */
    public List<KmpRegister> entries = new ArrayList<>();
    /**
     * Log type (daily/monthly log etc.)
     */
    public LogConfigType config;
    /**
     * Number of registers in the expected reponse.
     */
    public byte registerCount;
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
    public LogSubCommand subCommand = LogSubCommand.GetLogNextFormat;

    public LogFormatResponse() {
        super(CommandId.GetCompressedLog);
    }

    @Override
    protected void readPayload(KmpBuffer data) throws Exception {
        if (data == null) {
            throw new IllegalArgumentException("data");
        }

        // Compared against GetLogNextFormat unless subCommand was changed before reading.
        data.expectSubCommand(subCommand);

        config = data.readByteEnum(LogConfigType.ConfigLog);

        // registerCount stays a signed byte and is masked where it is used, so 0xC8 means 200
        // headers in the loop below.
        registerCount = data.readByte();
        latestLogId = data.readLong();
        info = data.readShort();

        // Reset on every read so headers from an earlier reply are dropped.
        entries = new ArrayList<>();

        // If info has InvalidRequest, InternalError or AccessRightsNotSufficient set, the header
        // fields stay filled but entries stays empty.
        if (FlagUtil.hasFlag(info, LogErrorCode.InvalidRequest.convert()) || FlagUtil.hasFlag(info, LogErrorCode.InternalError.convert()) || FlagUtil.hasFlag(info, LogErrorCode.AccessRightsNotSufficient.convert()))
            return;

        for (int i = 0; i < (registerCount & 0xFF); i++) {
            KmpRegister reg = RegisterFactory.parseRegister(data);
            // Only each register's header is decoded, which is all that toString reports.
            reg.decodeHeader(data);
            entries.add(reg);
        }
    }

    @Override
    protected void writePayload(KmpBuffer data) {
        data.writeByteEnum(subCommand);
        data.writeByteEnum(config);
        data.writeByte(registerCount);
        data.writeLong(latestLogId);
        data.writeBcd(info);
        for (KmpRegister reg : entries) {
            reg.write(data);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.getDefault(), "%s, SubCommandId = %s, KmpLoggerType = %s, NumberOfRegisters = %d%s",
                super.toString(), subCommand, config, registerCount,
                StringUtil.LINE_SEPARATOR));
        sb.append(String.format(Locale.getDefault(), "LatestLogId = %d, Info = %s%s", latestLogId, info, StringUtil.LINE_SEPARATOR));
        sb.append(String.format("Format Entries:%s", StringUtil.LINE_SEPARATOR));
        // getScale() is called on every entry, so each parsed register must carry a scale.
        for (KmpRegister reg : entries) {
            sb.append(String.format(Locale.getDefault(), "  KmpRegister: Id = %s, \tUnit = %s, \tSize = %d, \tSignExponent = %s%s",
                    reg.registerId, reg.unit, reg.length, reg.getScale().getSignExponent(), StringUtil.LINE_SEPARATOR));
        }
        return sb.toString();
    }

}
