/*
 * Accumulates a meter's logger history register by register: each RegisterSeries collects the
 * records for one RegisterId, nextRequest plans the next chunk for the shortest series, and
 * appendData stores each response in its matching series. Once the first series reaches capacity,
 * every further response goes to updateDateFlags as a single-date check that sets the finished and
 * rollover flags. readRegisters then joins the series row by row, using the Date and Volume1
 * series for each row's time and id, into LoggerRegisterValue rows.
 */
package com.selvomex.readyapp.reading.calc;

import com.selvomex.readyapp.db.model.LoggerRegisterValue;
import com.selvomex.readyapp.db.model.LoggerType;
import com.selvomex.readyapp.util.SimpleDateUtils;
import com.selvomex.readyapp.util.TextUtils2;

import app.devices.MeterRecord;
import app.history.LogRecord;
import app.history.LogRecordList;
import app.meter.identity.RequestBuilder;
import app.meter.identity.ValueFormatter;
import app.telegram.decode.DeviceType;
import app.telegram.model.KmpCommand;
import app.telegram.model.KmpLinkLayer;
import app.util.AppLog;
import kmp.message.RegisterId;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BaseLogger {

    /**
     * Records asked for per request; the last chunk before capacity is shortened to fit.
     */
    protected int chunkSize = 16;
    /**
     * When null, buildRequest uses default mode instead of addressing by serial.
     */
    protected Integer deviceId = null;
    /**
     * Order matters: getRowCount reads only the first series, and appendData uses that count to
     * choose between storing data and running the date check.
     */
    ArrayList<RegisterSeries> series = new ArrayList<>();
    protected int capacity;
    /**
     * finished and dateRollover are set only by updateDateFlags, and appendData clears both
     * whenever it stores data.
     */
    private boolean finished;
    private boolean dateRollover;
    LoggerType loggerType;

    BaseLogger(int capacity, LoggerType loggerType) {
        this.capacity = capacity;
        this.finished = false;
        this.dateRollover = false;
        this.loggerType = loggerType;
    }

    public void setDeviceId(Integer d) {
        this.deviceId = d;
    }

    public RegisterSeries findSeries(RegisterId id) {
        for (RegisterSeries series : this.series) {
            if (series.register == id) {
                return series;
            }
        }
        return null;
    }

    public int getCapacity() {
        return capacity;
    }

    public int getRowCount() {
        if (series == null || series.size() == 0 || series.get(0).values == null) {
            return 0;
        }
        return series.get(0).values.size();
    }

    /**
     * Ties go to the later series (<=), so series fill in rounds from the end of the list
     * backwards and the first series reaches each size last. When the first series is full the
     * others are too, provided each response returns the requested count.
     */
    public RequestRange nextRequest() {

        RegisterSeries nextSeries = series.get(0);
        int shortestSeries = 32000;
        for (RegisterSeries next : series) {
            if (next.values.size() <= shortestSeries) {
                nextSeries = next;
                shortestSeries = nextSeries.values.size();
            }
        }

        if (nextSeries.values.size() < capacity) {
            int count = chunkSize;
            // Example: with capacity 460, chunk 16 and 450 records stored, 450+1+16 exceeds 460,
            // so 10 records are asked for starting at index 451.
            if ((nextSeries.values.size()+1+chunkSize) > capacity) {
                count = capacity-nextSeries.values.size();
            }

            // The start index is 1-based: it is the next record after the stored ones.
            return new RequestRange(nextSeries.register, nextSeries.values.size() + 1, count);
        } else if (!finished) {
            // With every series full, Date entry 1 is asked for again as the date check; a zero
            // count, returned after that, tells callers nothing is left.
            return new RequestRange(RegisterId.Date, 1, 1);
        } else {
            // We are done!
            return new RequestRange(RegisterId.Date, 0, 0);
        }
    }

    class RequestRange {
        RegisterId register;
        int startIndex;
        int count;
        RequestRange(RegisterId register, int index, int count) {
            this.register = register;
            this.startIndex = index;
            this.count = count;
        }
    }

    public Integer getChunkSize()
    {
        return this.chunkSize;
    }
    public boolean hasDeviceId() {
        return this.deviceId != null;
    }

    public void setChunkSize(int chunkSize){
        this.chunkSize = chunkSize;
    }
    protected KmpLinkLayer buildRequest(KmpCommand cmd) {

        if (hasDeviceId()) {
            RequestBuilder request = new RequestBuilder(cmd);
            request.withSerial(deviceId, (byte) 1);
            return request.build();
        } else {
            RequestBuilder request = new RequestBuilder(cmd);
            request.withDefaultMode();
            return request.build();
        }
    }

    public void updateDateFlags(LogRecordList list) {

        RegisterSeries dates = this.findSeries(RegisterId.Date);
        if (dates != null && dates.values != null && dates.values.size() > 0) {
            // Rollover is flagged when the first stored Date value equals the freshly read one; in
            // both branches the read counts as finished.
            dateRollover = dates.values.get(0).register.getValue() == list.logRecords.get(0).register.getValue();
            finished = true;
        } else {
            // no date series - does not count
            dateRollover = true;
            finished = true;
        }
    }

    public void addSeries(RegisterId id) {
        this.series.add(new RegisterSeries(id));
    }

    public void appendData(LogRecordList list) {

        // While the first series is below capacity, responses are data chunks; after that, any
        // response is treated as the date check.
        if (getRowCount() < capacity) {

            dateRollover = false;
            finished = false;
            // The series is chosen by the register of the first record, so each list must hold a
            // single register; recordIndex is the 0-based position within that series.
            RegisterSeries appendedSeries = this.findSeries(list.logRecords.get(0).register.registerId);

            for (LogRecord record : list.logRecords) {
                record.recordIndex = appendedSeries.values.size();
                appendedSeries.values.add(record);
            }

        } else {
            updateDateFlags(list);
        }
    }


    public boolean isFinished() {
        return finished;
    }

    public List<LoggerRegisterValue> readRegisters(DeviceType deviceType, boolean deltaMode, List<RegisterId> registerIds) {

        List<LoggerRegisterValue> loggerValues = new ArrayList<>();
        RegisterSeries dateValues = findSeries(RegisterId.Date);

        // Rows are limited to the shortest series so that every get(i) below stays in range.
        int shortestSeries = 32000;
        for (RegisterSeries next : series) {
            if (next.values.size() < shortestSeries) {
                shortestSeries = next.values.size();
            }
        }

        RegisterSeries volumeValues = findSeries(RegisterId.Volume1);

        for (int i = 0; i < shortestSeries; i++) {
            try {
                // Rows with a zero raw Date value are skipped. An exception is logged and ends
                // that row, but values already added for it stay.
                if (dateValues.values.get(i).register.getValue() != 0) {

                    long counter = LoggerValues.readCounter(deviceType, volumeValues.values.get(i).register);
                    Date date = ValueFormatter.parseDate(dateValues.values.get(i).register);
                    String dateTime = SimpleDateUtils.formatDate(date);
                    // The id holds the date as yyyyMMdd in the lower eight digits. Outside delta
                    // mode it also adds the Volume1 counter, in hundreds of litres, times 10^8;
                    // for example, a counter of 1234 adds 123400000000.
                    long loggerId = LoggerValues.buildLoggerId(date, counter, deltaMode);

                    for (RegisterSeries next : series) {

                        if (registerIds.contains(next.register)){

                            LogRecord value = next.values.get(i);
                            MeterRecord meterValue = ValueFormatter.toRecord(value.register, deviceType);

                            LoggerRegisterValue newValue = new LoggerRegisterValue();
                            newValue.loggerId = loggerId;
                            newValue.loggerTime = dateTime;
                            newValue.loggerType = this.loggerType;
                            // Date values are never marked as delta.
                            newValue.isDelta = deltaMode && value.register.registerId != RegisterId.Date;
                            newValue.obisCode = meterValue.obisCode;
                            newValue.value = meterValue.value;
                            newValue.unit = meterValue.unit;
                            newValue.originUnit = meterValue.unit;
                            newValue.originValue = meterValue.rawValue;
                            newValue.originScale = meterValue.scale;

                            // Registers without an OBIS code are logged and left out of the
                            // result.
                            if (!TextUtils2.isNullOrBlank(meterValue.obisCode)) {
                                loggerValues.add(newValue);
                            } else {
                                AppLog.logTrace("BaseLogger", "KmpRegister not mapped to an ObisCode. RegId: " + value.register.registerId + " DeviceType: " + deviceType);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                AppLog.logError("BaseLogger", "Error parsing register for logger", e);
            }
        }

        return loggerValues;
    }

    public boolean isDateRollover() {
        return this.dateRollover;
    }
}
