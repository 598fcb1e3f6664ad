package com.selvomex.readyapp.server.dto;

import f.a.c.y.c_2;

import java.util.List;

public class OrderCommandOptionsDataV2 extends DeltaSyncResult<OrderCommandOptionDataV2> {

    public OrderCommandOptionsDataV2() {}

    @c_2("MaxUpdateSeqNo") public long maxUpdateSeqNo;
    /**
     * Same Options key as the V1 wrapper. Only the element type differs.
     */
    @c_2("Options") public List<OrderCommandOptionDataV2> orderCommandOptions;

    @Override
    public List<OrderCommandOptionDataV2> getItems() {
        return this.orderCommandOptions;
    }

    @Override
    public long getMaxUpdateSeqNo() {
        return this.maxUpdateSeqNo;
    }
}
