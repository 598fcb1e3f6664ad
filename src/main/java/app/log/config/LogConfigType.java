/*
 * Names the meter logs a request or reply can refer to. Each is carried on the wire as one byte
 * from 0 to 9. convert(byte) maps a received byte back to its constant through a lookup table
 * shared by all constants.
 */
package app.log.config;

import meter.base.ByteEnum;
import meter.base.ByteEnumMap;

/**
 * Log type.
 *
 */
public enum LogConfigType implements ByteEnum<LogConfigType> {
    ConfigLog(0),
    InfoLog(1),
    YearLog(2),
    MonthLog(3),
    DayLog(4),
    HourLog(5),
    MinuteLog1(6),
    MinuteLog2(7),
    SuccessAuditLog(8),
    ProgressAuditLog(9);

    private final byte value;
    private static ByteEnumMap<LogConfigType> lookup = new ByteEnumMap<LogConfigType>(LogConfigType.class);

    private LogConfigType(int value) {
        this.value = (byte) value;
    }

    @Override
    public byte convert() {
        return value;
    }

    @Override
    public LogConfigType convert(byte value) {
        return lookup.get(value);
    }
};
