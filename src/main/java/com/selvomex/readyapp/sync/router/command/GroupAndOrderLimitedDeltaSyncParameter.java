/*
 * Extends the delta-sync parameters with group and order id strings, which are copied as given
 * with no format check. The base constructor converts the two numbers to strings first.
 */
package com.selvomex.readyapp.sync.router.command;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("UnusedDeclaration")
public class GroupAndOrderLimitedDeltaSyncParameter extends DeltaSyncParameter
{
    @SerializedName("GroupIds")
    public String groupIds;

    @SerializedName("OrderIds")
    public String orderIds;

    public GroupAndOrderLimitedDeltaSyncParameter(String groupIds, String orderIds, long minUpdateSeqNo, int maxCount)
    {
        super(minUpdateSeqNo, maxCount);

        this.groupIds = groupIds;
        this.orderIds = orderIds;
    }
}
