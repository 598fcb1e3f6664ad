package com.selvomex.readyapp.server.dto;

import f.a.c.y.c_2;

import java.util.List;

public class OrdersDataV2 extends DeltaSyncResult<OrderDataV2> {

    public OrdersDataV2() {}

    @c_2("Orders") public List<OrderDataV2> orders;
    @c_2("MaxUpdateSeqNo") public long maxUpdateSeqNo;

    /**
     * Same shape as OrdersData, but the items are OrderDataV2 with V2 commands.
     */
    @Override
    public List<OrderDataV2> getItems() {
        return this.orders;
    }

    @Override
    public long getMaxUpdateSeqNo() {
        return this.maxUpdateSeqNo;
    }
}
