/*
 * One order: its id, name, note, start time, a user-cancel flag, its commands, the meters it
 * targets by serial number, and the statuses already reported.
 */
package com.selvomex.readyapp.server.dto;

import com.selvomex.readyapp.mapper.ServerApi;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OrderData extends SyncDataBase implements ServerApi.SyncIdHolder {

    public OrderData() {}

    @SerializedName("OrderId") public String orderId;
    @SerializedName("Name") public String name;
    @SerializedName("Note") public String note;
    @SerializedName("StartTimeUtc") public String startTimeUtc;
    @SerializedName("IsUserCanceled") public boolean isUserCanceled;
    @SerializedName("Commands") public List<OrderCommandData> commands;
    @SerializedName("MeterSerialNumbers") public List<String> meterSerialNumbers;
    @SerializedName("Statuses") public List<OrderCommandStatusData> statuses;

    public transient String syncId;

    @Override
    public String getSyncId() {
        // The sync id is the order id parsed from JSON, so it is null when OrderId was absent.
        return this.orderId;
    }
}
