/*
 * Delta-sync page of measure points. getItems returns the MeasurePoints list and getMaxUpdateSeqNo
 * returns the page's MaxUpdateSeqNo.
 */
package com.selvomex.readyapp.server.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MeasurePointsData extends DeltaSyncResult<MeasurePointData> {

    @SerializedName("MeasurePoints") public List<MeasurePointData> measurePoints;
    @SerializedName("MaxUpdateSeqNo") public long maxUpdateSeqNo;

    @Override
    public List<MeasurePointData> getItems() {
        // This is null when the response lacks the MeasurePoints key.
        return this.measurePoints;
    }

    @Override
    public long getMaxUpdateSeqNo() {
        return this.maxUpdateSeqNo;
    }
}
