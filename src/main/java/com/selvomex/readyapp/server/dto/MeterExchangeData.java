/*
 * Reports one meter exchange to the server: the old and new serial numbers and their read times,
 * the reason, the technician, a note and how many images go with it. The sync id comes from the
 * caller, not from the JSON.
 */
package com.selvomex.readyapp.server.dto;

import com.selvomex.readyapp.mapper.ServerApi;

import com.google.gson.annotations.SerializedName;

public class MeterExchangeData implements ServerApi.SyncIdHolder {

    public MeterExchangeData() {}

    @SerializedName("NewMeterSerialNumber") public String newMeterSerialNumber;
    @SerializedName("OldMeterSerialNumber") public String oldMeterSerialNumber;
    @SerializedName("ExchangeTime") public String exchangeTime;
    @SerializedName("Reason") public String reason;
    @SerializedName("Technician") public String technician;
    @SerializedName("Note") public String note;
    @SerializedName("NewMeterReadTime") public String newMeterReadTime;
    @SerializedName("OldMeterReadTime") public String oldMeterReadTime;
    @SerializedName("NumberOfImages") public int numberOfImages;

    /**
     * Because the field is transient, Gson neither writes nor reads it. It stays null until
     * assigned, and getSyncId then returns null.
     */
    public transient String syncId;

    @Override
    public String getSyncId() {
        return this.syncId;
    }
}
