package com.selvomex.readyapp.server.dto;

import f.a.c.y.c_2;

import java.util.List;

public class OrdersData extends DeltaSyncResult<OrderData> {

    public OrdersData() {}

    @c_2("Orders") public List<OrderData> orders;
    @c_2("MaxUpdateSeqNo") public long maxUpdateSeqNo;

    /**
     * Returns the list itself, so edits through it change this object's orders.
     */
    @Override
    public List<OrderData> getItems() {
        return this.orders;
    }

    @Override
    public long getMaxUpdateSeqNo() {
        return this.maxUpdateSeqNo;
    }
}
