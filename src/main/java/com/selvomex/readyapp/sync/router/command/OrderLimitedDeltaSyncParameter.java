/*
 * Delta-sync parameters narrowed by an order id string, which is copied unchanged. The base
 * constructor turns the inherited sequence floor and count into strings.
 */
package com.selvomex.readyapp.sync.router.command;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("UnusedDeclaration")
public class OrderLimitedDeltaSyncParameter extends DeltaSyncParameter
{
    @SerializedName("OrderIds")
    public String orderIds;

    public OrderLimitedDeltaSyncParameter(String orderIds, long minUpdateSeqNo, int maxCount)
    {
        super(minUpdateSeqNo, maxCount);

        this.orderIds = orderIds;
    }
}
