/*
 * Reads a meter's day logger as an action. The constructor sets up a DayLogger with Date, Volume1
 * and the requested registers, and each LogRecordList response is then appended and the next
 * request built until none remains. A separate verify action reads Date entry 1 and sets the
 * finished and skipped flags from the logger's date check. Progress counts requests and tracks the
 * earliest and latest dates read, and getResult converts the collected rows into
 * LoggerRegisterValue rows for the requested registers.
 */
package com.selvomex.readyapp.reading.calc;

import com.selvomex.readyapp.db.model.LoggerRegisterValue;
import com.selvomex.readyapp.db.model.LoggerType;
import com.selvomex.readyapp.loggerreader.action.Action;
import com.selvomex.readyapp.loggerreader.action.AbstractAction;
import com.selvomex.readyapp.loggerreader.action.RegisterReadAction;

import app.history.LogRecord;
import app.history.LogRecordList;
import app.meter.identity.ValueFormatter;
import app.telegram.decode.DeviceType;
import app.telegram.model.CommandWithByteId;
import app.util.AppLog;
import kmp.message.RegisterId;

import java.util.Date;
import java.util.List;

public class ReadLoggerAction extends RegisterReadAction {

    DayLogger logger;
    boolean deltaMode;
    List<RegisterId> registers;
    DeviceType deviceType;
    int lastSize = 0;

    public ReadLoggerAction(LoggerType loggerType, List<RegisterId> registerIds, Integer deviceId, int capacity, int chunkSize, DeviceType deviceType, boolean isDelta) {
        super();

        // Only the day logger is supported; any other type fails at construction.
        if (loggerType != LoggerType.DayLogger) {
            throw new IllegalArgumentException("Unsupported logger type: " + loggerType);
        }

        this.deviceType = deviceType;
        this.deltaMode = isDelta;
        this.registers = registerIds;
        logger = new DayLogger(capacity);
        logger.setChunkSize(chunkSize);

        // Date must come first, because the row count and the switch to the date check follow the
        // first series. Volume1 is always read because each row's logger id needs its counter.
        logger.addSeries(RegisterId.Date);
        logger.addSeries(RegisterId.Volume1);

        for (RegisterId registerId : registers) {
            // Skipping these two keeps each register to a single series, since findSeries would
            // only ever return the first match.
            if (registerId != RegisterId.Date && registerId != RegisterId.Volume1) {
                logger.addSeries(registerId);
            }
        }
        logger.setDeviceId(deviceId);
        // Expected requests are the series count times ceil(capacity/chunk), plus one date check;
        // for example, 3 series with capacity 460 and chunk 16 give 3*29+1 = 88.
        progress.addTotal(logger.series.size()*(int)(Math.ceil((double)logger.getCapacity() / (double)logger.getChunkSize().intValue())));
        progress.addTotal(1);

        AppLog.logInfo("XX1ReadLoggerAction", "Expected number of requests: " +  progress.getTotal());

        // Sets the first data request from the still empty series.
        refreshRequest();
    }

    private Date firstDate() {
        RegisterSeries series = logger.findSeries(RegisterId.Date);
        for (int index = 0; index < series.values.size(); index++) {
            LogRecord record = series.values.get(index);
            if (record.register.getValue() != 0) {

                Date nextDate = ValueFormatter.parseDate(record.register);
                if (nextDate != null) {
                    return nextDate;
                }
            }
        }
        return null;
    }

    /**
     * Both date helpers skip zero raw values and unparseable entries and return null if none is
     * found; this one scans from the end.
     */
    private Date lastDate() {
        RegisterSeries series = logger.findSeries(RegisterId.Date);
        for (int index = series.values.size() - 1; index >= 0; index--) {
            LogRecord record = series.values.get(index);
            if (record.register.getValue() != 0) {

                Date nextDate = ValueFormatter.parseDate(record.register);
                if (nextDate != null) {
                    return nextDate;
                }
            }
        }
        return null;
    }

    private void refreshRequest() {
        this.request = logger.buildNextRequest();
    }

    @Override
    public Action<Boolean> getVerifyAction() {
        return new AbstractAction<Boolean>() {

            {
                try {
                    request = logger.buildDateRequest();
                } catch (Exception ex) {
                    AppLog.logError("XX1ReadLoggerAction", "Unable to construct validate logger action: " + ex, ex);
                }
            }

            @Override
            public boolean handleResponse(CommandWithByteId commandWithByteId) {

                if (commandWithByteId instanceof LogRecordList) {
                    LogRecordList response = (LogRecordList) commandWithByteId;

                    // Only a single Date record counts as a date-check reply; anything else
                    // returns false and leaves the request in place.
                    if (response.logRecords.size() == 1 &&
                            response.logRecords.get(0).register.registerId == RegisterId.Date) {
                        logger.updateDateFlags(response);
                        ReadLoggerAction.this.finished = logger.isDateRollover();
                        ReadLoggerAction.this.skipped = logger.isFinished();
                        // Clearing the request ends the verify exchange.
                        request = null;
                        return true;
                    }
                }
                return false;
            }

            @Override
            public Boolean getResult() {
                return logger.isFinished();
            }
        };
    }

    @Override
    public boolean handleResponse(CommandWithByteId commandWithByteId) {

        if (commandWithByteId instanceof LogRecordList) {
            LogRecordList response = (LogRecordList) commandWithByteId;
            logger.appendData(response);
            // While data is still being appended, both flags are false; once the date check runs,
            // finished follows the rollover result and skipped becomes true.
            this.finished = logger.isDateRollover();
            this.skipped = logger.isFinished();

            // The row count is the size of the Date series, so the dates are refreshed only when a
            // Date chunk arrives.
            if (lastSize != logger.getRowCount()) {
                AppLog.logInfo("XX1ReadLoggerAction", "DayLogger size changed, update last read date");
                Date date = lastDate();
                if (date != null) {
                    progress.finishedAt = date;
                }

                date = firstDate();
                if (date != null) {
                    progress.startDate = date;
                }

                lastSize = logger.getRowCount();
            }

            progress.advance();
            // The request becomes null once nextRequest reports a zero count.
            refreshRequest();
            return true;

        } else {
            return false;
        }
    }

    @Override
    public List<LoggerRegisterValue> getResult() {
        return logger.readRegisters(deviceType, deltaMode, registers);
    }
}
