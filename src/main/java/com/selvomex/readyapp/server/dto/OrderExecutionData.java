/*
 * Reports an order run: start and end times, one status per meter, and logger register values. The
 * caller supplies the sync id.
 */
package com.selvomex.readyapp.server.dto;

import com.selvomex.readyapp.mapper.ServerApi;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OrderExecutionData implements ServerApi.SyncIdHolder {

    public OrderExecutionData() {}

    @SerializedName("StartTime") public String startTime;
    @SerializedName("EndTime") public String endTime;
    @SerializedName("MeterOrderStatuses") public List<MeterOrderStatusData> meterOrderStatuses;
    @SerializedName("LoggerRegisterValues") public List<LoggerRegisterValueData> loggerRegisterValues;

    /**
     * Because the field is transient, it is never written to JSON. getSyncId returns null until it
     * is assigned.
     */
    public transient String syncId;

    @Override
    public String getSyncId() {
        return this.syncId;
    }
}
