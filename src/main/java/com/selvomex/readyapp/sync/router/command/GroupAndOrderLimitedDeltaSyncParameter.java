package com.selvomex.readyapp.sync.router.command;

import f.a.c.y.c_2;

@SuppressWarnings("UnusedDeclaration")
public class GroupAndOrderLimitedDeltaSyncParameter extends DeltaSyncParameter
{
    @c_2("GroupIds")
    public String groupIds;

    @c_2("OrderIds")
    public String orderIds;

    /**
     * groupIds and orderIds pass through unchanged; the caller sets their format.
     */
    public GroupAndOrderLimitedDeltaSyncParameter(String groupIds, String orderIds, long minUpdateSeqNo, int maxCount)
    {
        super(minUpdateSeqNo, maxCount);

        this.groupIds = groupIds;
        this.orderIds = orderIds;
    }
}
