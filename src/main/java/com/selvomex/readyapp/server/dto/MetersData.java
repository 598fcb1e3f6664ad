/*
 * Delta-sync page of meters returned through getItems, together with the page's highest update
 * sequence number.
 */
package com.selvomex.readyapp.server.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MetersData extends DeltaSyncResult<MeterData> {

    @SerializedName("Meters") public List<MeterData> meters;
    @SerializedName("MaxUpdateSeqNo") public long maxUpdateSeqNo;

    @Override
    public List<MeterData> getItems() {
        // This is null when the Meters key is absent.
        return meters;
    }

    @Override
    public long getMaxUpdateSeqNo() {
        return this.maxUpdateSeqNo;
    }
}
