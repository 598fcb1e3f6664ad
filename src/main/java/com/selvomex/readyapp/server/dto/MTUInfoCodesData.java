/*
 * Wraps a list of info code records under MtuInfoCodes. It carries no sequence number, unlike the
 * delta-sync wrappers.
 */
package com.selvomex.readyapp.server.dto;

import com.selvomex.readyapp.mapper.ServerApi;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MTUInfoCodesData implements ServerApi.SyncIdHolder {

    public MTUInfoCodesData() {}

    @SerializedName("MtuInfoCodes") public List<MTUInfoCodeData> mtuInfoCodes;

    @Override
    public String getSyncId() {
        // Every instance returns the same constant id.
        return "";
    }
}
