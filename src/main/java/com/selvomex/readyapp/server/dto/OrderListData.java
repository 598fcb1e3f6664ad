package com.selvomex.readyapp.server.dto;

import f.a.c.y.c_2;

import java.util.List;

public class OrderListData extends DeltaSyncResult<OrderListItemData> {

    public OrderListData() {}

    @c_2("Orders") public List<OrderListItemData> orders;
    @c_2("MaxUpdateSeqNo") public long maxUpdateSeqNo;

    /**
     * Hands back the orders list itself. Callers see null if Orders was absent.
     */
    @Override
    public List<OrderListItemData> getItems() {
        return this.orders;
    }

    @Override
    public long getMaxUpdateSeqNo() {
        return this.maxUpdateSeqNo;
    }
}
