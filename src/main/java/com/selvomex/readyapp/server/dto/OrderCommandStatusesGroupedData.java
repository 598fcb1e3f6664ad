/*
 * Delta-sync page of per-order status groups, where each item is an OrderCommandStatusesData. The
 * sync id is supplied by the caller, not by JSON.
 */
package com.selvomex.readyapp.server.dto;

import com.selvomex.readyapp.mapper.ServerApi;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OrderCommandStatusesGroupedData extends DeltaSyncResult<OrderCommandStatusesData> implements ServerApi.SyncIdHolder {

    public OrderCommandStatusesGroupedData() {}

    @SerializedName("MaxUpdateSeqNo") public long maxUpdateSeqNo;
    @SerializedName("Orders") public List<OrderCommandStatusesData> orders;

    /**
     * This field is transient and excluded from JSON, so getSyncId returns null until it is
     * assigned.
     */
    public transient String syncId;

    @Override
    public List<OrderCommandStatusesData> getItems() {
        // This is null if the Orders key is absent.
        return this.orders;
    }

    @Override
    public long getMaxUpdateSeqNo() {
        return this.maxUpdateSeqNo;
    }

    @Override
    public String getSyncId() {
        return this.syncId;
    }
}
