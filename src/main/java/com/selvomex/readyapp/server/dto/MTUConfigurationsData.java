package com.selvomex.readyapp.server.dto;

import com.selvomex.readyapp.mapper.ServerApi;

import f.a.c.y.c_2;

import java.util.List;

public class MTUConfigurationsData extends DeltaSyncResult<MTUConfigurationData> implements ServerApi.SyncIdHolder {

    public MTUConfigurationsData() {}

    @c_2("MaxUpdateSeqNo") public long maxUpdateSeqNo;
    @c_2("MtuConfigurations") public List<MTUConfigurationData> mtuConfigurations;

    @Override
    public List<MTUConfigurationData> getItems() {
        return this.mtuConfigurations;
    }

    @Override
    public long getMaxUpdateSeqNo() {
        return this.maxUpdateSeqNo;
    }

    /**
     * Every instance returns the same constant id, so it cannot tell two responses apart. Per-item
     * ids come from MTUConfigurationData.
     */
    @Override
    public String getSyncId() {
        return "";
    }
}
