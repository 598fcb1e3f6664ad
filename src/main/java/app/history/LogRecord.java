package app.history;

import kmp.message.KmpRegister;

/**
 * LogRecord holds the register value of a log record and its record index.
 */
public class LogRecord {

    /**
     * The value of a log record.
     */
    public KmpRegister register;

    /**
     * The record index of the log record.
     */
    public int recordIndex;

    /**
     * recordIndex is 1-based and in wire order when built by LogRecordList.
     */
    public LogRecord(KmpRegister register, int recordIndex) {

        this.register = register;
        this.recordIndex = recordIndex;
    }
}
