package com.selvomex.readyapp.server.dto;

import f.a.c.y.c_2;

import java.util.List;

public class MeasurePointsData extends DeltaSyncResult<MeasurePointData> {

    @c_2("MeasurePoints") public List<MeasurePointData> measurePoints;
    @c_2("MaxUpdateSeqNo") public long maxUpdateSeqNo;

    /**
     * Returns the list field itself. It stays null unless the payload fills it.
     */
    @Override
    public List<MeasurePointData> getItems() {
        return this.measurePoints;
    }

    @Override
    public long getMaxUpdateSeqNo() {
        return this.maxUpdateSeqNo;
    }
}
