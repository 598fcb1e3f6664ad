package com.selvomex.readyapp.server.dto;

import com.selvomex.readyapp.mapper.ServerApi;

import f.a.c.y.c_2;

import java.util.List;

public class OrderExecutionData implements ServerApi.SyncIdHolder {

    public OrderExecutionData() {}

    @c_2("StartTime") public String startTime;
    @c_2("EndTime") public String endTime;
    @c_2("MeterOrderStatuses") public List<MeterOrderStatusData> meterOrderStatuses;
    @c_2("LoggerRegisterValues") public List<LoggerRegisterValueData> loggerRegisterValues;

    /**
     * Transient. getSyncId returns it, so the id is null until a caller sets this.
     */
    public transient String syncId;

    @Override
    public String getSyncId() {
        return this.syncId;
    }
}
