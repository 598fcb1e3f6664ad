/*
 * Batch of meter updates, serialized under the Meters key.
 */
package com.selvomex.readyapp.server.dto;

import com.selvomex.readyapp.mapper.ServerApi;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MetersUpdateData implements ServerApi.SyncIdHolder {

    public MetersUpdateData() {
    }

    @SerializedName("Meters") public List<MeterUpdateData> meters;

    @Override
    public String getSyncId() {
        // Every batch returns the same constant id.
        return "";
    }
}
