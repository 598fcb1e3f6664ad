package com.selvomex.readyapp.sync.router.command;

import f.a.c.y.c_2;

@SuppressWarnings("UnusedDeclaration")
public class DeltaSyncParameter
{
    @c_2("MinUpdateSeqNo")
    public String minUpdateSeqNo;

    @c_2("MaxCount")
    public String maxCount;

    /**
     * Numbers are sent as decimal strings: (1200, 500) gives "1200" and "500".
     */
    public DeltaSyncParameter(long minUpdateSeqNo, int maxCount)
    {
        this.minUpdateSeqNo = String.valueOf(minUpdateSeqNo);
        this.maxCount = String.valueOf(maxCount);
    }
}
