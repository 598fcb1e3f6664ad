package com.selvomex.readyapp.server.dto;

import com.selvomex.readyapp.mapper.ServerApi;

import f.a.c.y.c_2;

public class MeterExchangeData implements ServerApi.SyncIdHolder {

    public MeterExchangeData() {}

    @c_2("NewMeterSerialNumber") public String newMeterSerialNumber;
    @c_2("OldMeterSerialNumber") public String oldMeterSerialNumber;
    @c_2("ExchangeTime") public String exchangeTime;
    @c_2("Reason") public String reason;
    @c_2("Technician") public String technician;
    @c_2("Note") public String note;
    @c_2("NewMeterReadTime") public String newMeterReadTime;
    @c_2("OldMeterReadTime") public String oldMeterReadTime;
    @c_2("NumberOfImages") public int numberOfImages;

    /**
     * Transient. getSyncId returns it, so the id is null until a caller sets this.
     */
    public transient String syncId;

    @Override
    public String getSyncId() {
        return this.syncId;
    }
}
