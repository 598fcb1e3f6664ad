/*
 * Version 2 of an order, field for field like OrderData, except that its commands are
 * OrderCommandDataV2 with the inventory filter.
 */
package com.selvomex.readyapp.server.dto;

import com.selvomex.readyapp.mapper.ServerApi;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OrderDataV2 extends SyncDataBase implements ServerApi.SyncIdHolder {

    public OrderDataV2() {}

    @SerializedName("OrderId") public String orderId;
    @SerializedName("Name") public String name;
    @SerializedName("Note") public String note;
    @SerializedName("StartTimeUtc") public String startTimeUtc;
    @SerializedName("IsUserCanceled") public boolean isUserCanceled;
    @SerializedName("Commands") public List<OrderCommandDataV2> commands;
    @SerializedName("MeterSerialNumbers") public List<String> meterSerialNumbers;
    @SerializedName("Statuses") public List<OrderCommandStatusData> statuses;

    public transient String syncId;

    @Override
    public String getSyncId() {
        // The sync id is orderId, so it comes from the JSON and is null if OrderId was missing.
        return this.orderId;
    }
}
