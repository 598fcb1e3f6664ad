/*
 * Groups the command statuses reported for one order under that order's id.
 */
package com.selvomex.readyapp.server.dto;

import com.selvomex.readyapp.mapper.ServerApi;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OrderCommandStatusesData extends SyncDataBase implements ServerApi.SyncIdHolder {

    public OrderCommandStatusesData() {}

    @SerializedName("OrderId") public String orderId;
    @SerializedName("Statuses") public List<OrderCommandStatusData> orderCommandStatuses;

    /**
     * Because the field is transient, Gson skips it. getSyncId returns null until the caller sets
     * it.
     */
    public transient String syncId;

    @Override
    public String getSyncId() {
        return this.syncId;
    }
}
