/*
 * Lists the status bits of a log reply's info word. Apart from Ok (0), each code is a distinct
 * single bit from 0x01 to 0x2000, so several can be set at once and are tested one at a time
 * against info. convert(int) maps an exact code back to its constant.
 */
package app.log.config;

import meter.base.IntEnum;
import meter.base.IntEnumMap;

/**
 * Error codes for KMP logging.
 *
 */
public enum LogErrorCode implements IntEnum<LogErrorCode> {
    Ok(0x00),
    NoLogs(0x01),
    LogIdOrTimeAreOutsideLoggedRange(0x02),
    TimeIntervalChanged(0x04),
    UnsuportedRegister(0x08),
    MaxApplicationLayerExceeded(0x10),
    FormattingChanged(0x20),
    TailOfLoggerIncluded(0x40),
    HeadOfLoggerIncluded(0x80),
    MemoryError(0x100),
    InvalidRequest(0x200),
    InternalError(0x400),
    RestartLoggerReadout(0x800),
    AccessRightsNotSufficient(0x1000),
    MaxApplicationLayerExceeded2(0x2000);

    private static IntEnumMap<LogErrorCode> cache = new IntEnumMap<LogErrorCode>(LogErrorCode.class);
    private final int code;

    private LogErrorCode(int code) {
        this.code = code;
    }

    @Override
    public int convert() {
        return this.code;
    }

    @Override
    public LogErrorCode convert(int code) {
        return cache.get(code);
    }
};
