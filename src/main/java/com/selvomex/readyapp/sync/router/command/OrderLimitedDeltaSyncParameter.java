package com.selvomex.readyapp.sync.router.command;

import f.a.c.y.c_2;

@SuppressWarnings("UnusedDeclaration")
public class OrderLimitedDeltaSyncParameter extends DeltaSyncParameter
{
    @c_2("OrderIds")
    public String orderIds;

    /**
     * orderIds passes through unchanged; its format is up to the caller.
     */
    public OrderLimitedDeltaSyncParameter(String orderIds, long minUpdateSeqNo, int maxCount)
    {
        super(minUpdateSeqNo, maxCount);

        this.orderIds = orderIds;
    }
}
