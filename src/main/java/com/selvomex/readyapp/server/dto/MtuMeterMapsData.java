/*
 * Delta-sync page of meter-to-MTU mappings. getItems and getMaxUpdateSeqNo return its two JSON
 * fields unchanged.
 */
package com.selvomex.readyapp.server.dto;

import com.selvomex.readyapp.mapper.ServerApi;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MtuMeterMapsData extends DeltaSyncResult<MtuMeterMapData> implements ServerApi.SyncIdHolder {

    public MtuMeterMapsData() {}

    @SerializedName("MaxUpdateSeqNo") public long maxUpdateSeqNo;
    @SerializedName("MtuMeterMaps") public List<MtuMeterMapData> mtuMeterMaps;

    @Override
    public List<MtuMeterMapData> getItems() {
        // This is null if MtuMeterMaps is missing.
        return this.mtuMeterMaps;
    }

    @Override
    public long getMaxUpdateSeqNo() {
        return this.maxUpdateSeqNo;
    }

    @Override
    public String getSyncId() {
        // The id is a constant, the same for every page.
        return "";
    }
}
