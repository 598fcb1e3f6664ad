/*
 * Delta-sync page of meter-to-gateway identification records. getItems and getMaxUpdateSeqNo
 * return the two JSON fields as parsed, and getSyncId returns one constant for every page.
 */
package com.selvomex.readyapp.server.dto;

import com.selvomex.readyapp.mapper.ServerApi;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MeterDataPointSelvomexUniqueIdentificationsData extends DeltaSyncResult<MeterDataPointSelvomexUniqueIdentificationData> implements ServerApi.SyncIdHolder {

    public MeterDataPointSelvomexUniqueIdentificationsData() {}

    @SerializedName("MaxUpdateSeqNo") public long maxUpdateSeqNo;
    @SerializedName("MeterDataPointSelvomexUniqueIdentifications") public List<MeterDataPointSelvomexUniqueIdentificationData> meterDataPointSelvomexUniqueIdentifications;

    @Override
    public List<MeterDataPointSelvomexUniqueIdentificationData> getItems() {
        // This is null when the key is absent, because Gson does not substitute an empty list for
        // a missing field.
        return this.meterDataPointSelvomexUniqueIdentifications;
    }

    @Override
    public long getMaxUpdateSeqNo() {
        // This is zero when MaxUpdateSeqNo is missing from the JSON.
        return this.maxUpdateSeqNo;
    }

    @Override
    public String getSyncId() {
        // The same constant is returned for every page.
        return "";
    }
}
