package com.selvomex.readyapp.server.dto;

import com.selvomex.readyapp.mapper.ServerApi;

import f.a.c.y.c_2;

import java.util.List;

public class OrderCommandStatusesData extends SyncDataBase implements ServerApi.SyncIdHolder {

    public OrderCommandStatusesData() {}

    @c_2("OrderId") public String orderId;
    @c_2("Statuses") public List<OrderCommandStatusData> orderCommandStatuses;

    /**
     * Transient and returned by getSyncId, so the id is null until the caller sets this.
     */
    public transient String syncId;

    @Override
    public String getSyncId() {
        return this.syncId;
    }
}
