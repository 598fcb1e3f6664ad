/*
 * Wraps one delta-sync response of MTU configurations. getItems returns the parsed list and
 * getMaxUpdateSeqNo returns the highest update sequence number from the same JSON.
 */
package com.selvomex.readyapp.server.dto;

import com.selvomex.readyapp.mapper.ServerApi;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MTUConfigurationsData extends DeltaSyncResult<MTUConfigurationData> implements ServerApi.SyncIdHolder {

    public MTUConfigurationsData() {}

    @SerializedName("MaxUpdateSeqNo") public long maxUpdateSeqNo;
    @SerializedName("MtuConfigurations") public List<MTUConfigurationData> mtuConfigurations;

    @Override
    public List<MTUConfigurationData> getItems() {
        return this.mtuConfigurations;
    }

    @Override
    public long getMaxUpdateSeqNo() {
        return this.maxUpdateSeqNo;
    }

    @Override
    public String getSyncId() {
        // This is one constant for every instance, so it never tells two responses apart.
        return "";
    }
}
