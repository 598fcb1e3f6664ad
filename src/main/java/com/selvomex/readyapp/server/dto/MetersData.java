package com.selvomex.readyapp.server.dto;

import f.a.c.y.c_2;

import java.util.List;

public class MetersData extends DeltaSyncResult<MeterData> {

    @c_2("Meters") public List<MeterData> meters;
    @c_2("MaxUpdateSeqNo") public long maxUpdateSeqNo;

    /**
     * Returns the list field directly. It is null unless the payload filled it.
     */
    @Override
    public List<MeterData> getItems() {
        return meters;
    }

    @Override
    public long getMaxUpdateSeqNo() {
        return this.maxUpdateSeqNo;
    }
}
