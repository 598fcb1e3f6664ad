package com.selvomex.readyapp.server.dto;

import com.selvomex.readyapp.mapper.ServerApi;

import f.a.c.y.c_2;

import java.util.List;

public class OrderDataV2 extends SyncDataBase implements ServerApi.SyncIdHolder {

    public OrderDataV2() {}

    @c_2("OrderId") public String orderId;
    @c_2("Name") public String name;
    @c_2("Note") public String note;
    @c_2("StartTimeUtc") public String startTimeUtc;
    @c_2("IsUserCanceled") public boolean isUserCanceled;
    @c_2("Commands") public List<OrderCommandDataV2> commands;
    @c_2("MeterSerialNumbers") public List<String> meterSerialNumbers;
    @c_2("Statuses") public List<OrderCommandStatusData> statuses;

    public transient String syncId;

    /**
     * As in OrderData, the id is OrderId itself. Two orders with one OrderId share a sync id.
     */
    @Override
    public String getSyncId() {
        return this.orderId;
    }
}
