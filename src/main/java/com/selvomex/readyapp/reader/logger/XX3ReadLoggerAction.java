/*
 * Reads one logger type from a meter in successive paged requests. The constructor builds the
 * first LogIdPastAbsCommand. Each LogEntriesResponse is passed to handleResponse, which updates
 * progress, turns the page into LoggerRegisterValue rows and sets the start and finish times. It
 * then either builds the next request from the updated expectedEntries or clears request when the
 * tail flag or the no-logs flag arrives. The counters and values list are shared across pages, so
 * responses must be handled in the order they arrive.
 */
package com.selvomex.readyapp.reader.logger;

import com.selvomex.readyapp.db.model.LoggerRegisterValue;
import com.selvomex.readyapp.db.model.LoggerType;
import com.selvomex.readyapp.logger2.ErrorReason;
import com.selvomex.readyapp.logger2.LoggerManagerError;
import com.selvomex.readyapp.loggerreader.action.Action;
import com.selvomex.readyapp.loggerreader.action.RegisterReadAction;
import com.selvomex.readyapp.util.TextUtils2;

import app.util.AppLog;
import app.telegram.model.CommandWithByteId;
import app.log.config.LogConfigType;
import app.log.config.LogEntriesResponse;
import app.log.config.LogEntry;
import app.log.config.LogErrorCode;
import app.log.config.LogIdPastAbsCommand;
import app.meter.identity.RequestBuilder;
import app.meter.identity.ValueFormatter;
import kmp.message.KmpRegister;
import kmp.message.RegisterId;
import app.devices.MeterRecord;
import app.telegram.decode.DeviceType;
import meter.base.FlagUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class XX3ReadLoggerAction extends RegisterReadAction {

    /**
     * Passed as the command's second argument; it starts at Integer.MAX_VALUE and after each page
     * is recomputed by parseRecords.
     */
    private int expectedEntries = Integer.MAX_VALUE;
    private int responseCount = 0;
    /**
     * Number of rows added by the latest page; updateLoggerTimes resets it to zero.
     */
    private int recordCount = 0;
    int totalSlots = 0;

    DeviceType deviceType;
    LoggerType loggerType;
    LogConfigType loggerRegisterType;
    List<RegisterId> registers;
    List<LoggerRegisterValue> values;

    public XX3ReadLoggerAction(LoggerType loggerType, List<RegisterId> reqRegisters, DeviceType deviceType, int totalSlots) {

        this.deviceType = deviceType;
        this.loggerType = loggerType;
        this.totalSlots = totalSlots;
        // Both flags start true and change only in handleResponse.
        finished = true;
        skipped = true;
        loggerRegisterType = toLoggerType(loggerType);
        registers = new ArrayList<>();
        values = new ArrayList<>();

        // TimeHcw is always requested first, and any copy in reqRegisters is dropped, so each
        // entry carries its timestamp once.
        registers.add(RegisterId.TimeHcw);
        for (RegisterId register : reqRegisters) {
            if (register != RegisterId.TimeHcw) {
                registers.add(register);
            }
        }

        // The first request exists as soon as construction finishes.
        sendRequest();
    }

    /**
     * Updates the start time and the end time of the progress.
     */
    private void updateLoggerTimes() throws ParseException {
        if (values.size() > 0) {
            // The pattern has no zone, so times are parsed in the default time zone; a
            // ParseException propagates out of handleResponse.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

            // The start is the first row collected across all pages, which comes from the first
            // page.
            progress.startDate =  format.parse(values.get(0).loggerTime);

            // Index of the first row from the latest page: with 300 rows of which 100 are new,
            // this gives 200; a page that added nothing gives the size, so finishedAt stays
            // unchanged.
            int lastIndex = values.size() - recordCount;
            if (lastIndex < values.size() && lastIndex >= 0) {
                progress.finishedAt =  format.parse(values.get(lastIndex).loggerTime);
            }
            recordCount = 0;
        }
    }

    private void sendRequest() {
        LogIdPastAbsCommand req =
                new LogIdPastAbsCommand(
                        loggerRegisterType,
                        expectedEntries,
                        (short)100,
                        registers);
        RequestBuilder builder = new RequestBuilder(req);
        builder.withDefaultMode();
        request = builder.build();
    }

    @Override
    public boolean handleResponse(CommandWithByteId response) throws ParseException {
        if (response instanceof LogEntriesResponse) {
            AppLog.logInfo("XX3ReadLoggerAction", "handleResponse XX3 GetLogPastAbs");
            LogEntriesResponse resp = (LogEntriesResponse) response;

            // No logs: the no-data error goes to the listener, request is cleared and false is
            // returned.
            if (FlagUtil.hasFlag(resp.info, LogErrorCode.NoLogs.convert())) {
                finished = false;
                skipped = false;
                request = null;
                getListener().onError(new LoggerManagerError(ErrorReason.NoLoggerData));
                return false;
            } else if(resp.latestLogId > Integer.MAX_VALUE) {
                // Log id exceeds the int range: stop reading
                finished = false;
                skipped = true;
                request = null;
                return false;
            }

            // Progress is counted before parsing; parseRecords then sets recordCount, which
            // updateLoggerTimes reads and resets.
            updateRequestCount(resp.entryCount);
            parseRecords(resp);
            updateLoggerTimes();

            // The tail flag ends the sequence; otherwise the next request is rebuilt with the new
            // expectedEntries.
            if (FlagUtil.hasFlag(resp.info, LogErrorCode.TailOfLoggerIncluded.convert())) {
                request = null; // Stop sending requests
                finished = true;
                skipped = true;
            }
            else {
                sendRequest();
            }
            return true;
        }
        // Any other response type is ignored and leaves all state unchanged.
        return false;
    }

    @Override
    public List<LoggerRegisterValue> getResult() {
        // Returns a new list, but the value objects in it are shared.
        return new ArrayList<>(values);
    }

    @Override
    public Action<Boolean> getVerifyAction() {
        return null;
    }

    /**
     * Reverse of LoggerReadSession.getLoggerModel; the default branch throws
     * IllegalArgumentException.
     */
    private LogConfigType toLoggerType(LoggerType loggerType) {
        LogConfigType type;
        switch (loggerType) {
            case MinuteLogger1: type = LogConfigType.MinuteLog1; break;
            case MinuteLogger2: type = LogConfigType.MinuteLog2; break;
            case HourLogger: type = LogConfigType.HourLog; break;
            case DayLogger: type = LogConfigType.DayLog; break;
            default: throw new IllegalArgumentException("Unsupported logger type: " + loggerType);
        }

        return type;
    }

    private void parseRecords(LogEntriesResponse response) {
        // For example, firstLogId 500 with 100 entries makes the next request use 400; the long
        // result is cast to int.
        expectedEntries = (int)(response.firstLogId - response.entryCount);

        for(Map.Entry<Long, LogEntry> entry : response.logs.entrySet()) {
            String time = "";

            // The first TimeHcw register supplies the entry's time and is removed from the
            // response's list so it is not turned into a row; the break avoids skipping elements
            // after the removal, and an entry without it keeps an empty time.
            for(int i = 0; i < entry.getValue().registers.size(); i++) {
                KmpRegister reg = entry.getValue().registers.get(i);
                if (reg.registerId.equals(RegisterId.TimeHcw)) {
                    time = reg.getText();
                    entry.getValue().registers.remove(i);
                    break;
                }
            }

            for(KmpRegister reg: entry.getValue().registers) {
                LoggerRegisterValue value = new LoggerRegisterValue();
                value.loggerTime = time;
                value.loggerId = entry.getValue().logId;

                // ValueFormatter maps the register to an OBIS code, value and unit for this device
                // type.
                MeterRecord record = ValueFormatter.toRecord(reg, deviceType);

                value.loggerType = loggerType;
                value.obisCode = record.obisCode;
                value.value = record.value;
                value.unit = record.unit;

                value.originUnit = record.unit;
                value.originValue = record.rawValue;
                value.originScale = record.scale;

                // Rows without an OBIS code are logged at trace level and dropped, and recordCount
                // does not count them.
                if (!TextUtils2.isNullOrBlank(value.obisCode)) {
                    values.add(value);
                    recordCount++;
                }
                else {
                    AppLog.logTrace("XX3ReadLoggerAction", "KmpRegister not mapped to an ObisCode. RegId: " + reg.registerId + " DeviceType: " + deviceType);
                }
            }
        }
    }

    /**
     * update progress bar
     * */
    private void updateRequestCount(int requestLimit) {
        responseCount++;
        // On the second response the remaining requests are estimated as ceil((totalSlots - 1 -
        // entryCount) / entryCount): totalSlots 1000 with 100 entries gives ceil(899 / 100) = 9,
        // and a negative result is clamped to 0.
        if (responseCount == 2) { // Estimate the number of expected requests
            int count = (int) Math.ceil((totalSlots - 1 - requestLimit) / (double) requestLimit);

            if (count < 0)
                count = 0;

            progress.addTotal(count);
            AppLog.logInfo("XX3ReadLoggerAction", "Expected number of requests: " + progress.getTotal());
        }

        // The first two responses add no step; each later response advances the progress by one.
        if (responseCount > 2) // Advance progressbar
            progress.advance();
    }
}
