/*
 * Parameter payload holding a sequence-number floor and a count, both stored as decimal strings.
 * For example, (42L, 500) serializes as "42" and "500".
 */
package com.selvomex.readyapp.sync.router.command;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("UnusedDeclaration")
public class DeltaSyncParameter
{
    @SerializedName("MinUpdateSeqNo")
    public String minUpdateSeqNo;

    @SerializedName("MaxCount")
    public String maxCount;

    public DeltaSyncParameter(long minUpdateSeqNo, int maxCount)
    {
        this.minUpdateSeqNo = String.valueOf(minUpdateSeqNo);
        this.maxCount = String.valueOf(maxCount);
    }
}
