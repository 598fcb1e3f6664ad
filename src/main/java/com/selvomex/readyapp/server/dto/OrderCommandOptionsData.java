package com.selvomex.readyapp.server.dto;

import f.a.c.y.c_2;

import java.util.List;

public class OrderCommandOptionsData extends DeltaSyncResult<OrderCommandOptionData> {

    public OrderCommandOptionsData() {}

    @c_2("MaxUpdateSeqNo") public long maxUpdateSeqNo;
    /**
     * Listed under the key Options, not OrderCommandOptions. The V2 wrapper uses the same key.
     */
    @c_2("Options") public List<OrderCommandOptionData> orderCommandOptions;

    @Override
    public List<OrderCommandOptionData> getItems() {
        return this.orderCommandOptions;
    }

    @Override
    public long getMaxUpdateSeqNo() {
        return this.maxUpdateSeqNo;
    }
}
