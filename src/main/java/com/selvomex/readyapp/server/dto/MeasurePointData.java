/*
 * Describes one measure point by nesting its meter, location and customer records, plus the ids of
 * its groups.
 */
package com.selvomex.readyapp.server.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MeasurePointData extends SyncDataBase {

    @SerializedName("Meter") public MeterData meter;
    @SerializedName("Location") public LocationData location;
    @SerializedName("Customer") public CustomerData customer;
    /**
     * Holds ids only, not the group records themselves.
     */
    @SerializedName("GroupIds") public List<String> groupSyncIds;
    /**
     * This field has no SerializedName, unlike the others here.
     */
    public int id;
}
