/*
 * Lists the sub-command codes that select how log entries are requested, each sent as one byte;
 * 0x01 has no constant. fromValue and convert(byte) both map a received byte to its constant
 * through the same shared lookup table.
 */
package app.log.config;

import meter.base.ByteEnum;
import meter.base.ByteEnumMap;

/**
 * Instructions for retrieving logger entries.
 *
 */
public enum LogSubCommand implements ByteEnum<LogSubCommand> {
    GetLogTimePresent(0x00),
    GetLogIdPresent(0x02),
    GetLogTimePast(0x03),
    GetLogFromTimeToTime(0x04),
    GetLogConfiguration(0x05),
    GetLogIdPastAbs(0x06),
    GetLogLastEntryPastAbs(0x07),
    GetLogId(0x08),
    GetLogNextFormat(0x09);

    private final byte value;
    private static ByteEnumMap<LogSubCommand> lookup = new ByteEnumMap<LogSubCommand>(LogSubCommand.class);

    private LogSubCommand(int value) {
        this.value = (byte) value;
    }

    public static LogSubCommand fromValue(byte value) {
        return lookup.get(value);
    }

    @Override
    public byte convert() {
        return value;
    }

    @Override
    public LogSubCommand convert(byte value) {
        return lookup.get(value);
    }
};
