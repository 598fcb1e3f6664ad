/*
 * Maps one meter, given by serial number, to an MTU identified by manufacturer, serial number and
 * encoded output id.
 */
package com.selvomex.readyapp.server.dto;

import com.google.gson.annotations.SerializedName;

public class MtuMeterMapData extends SyncDataBase {

    public MtuMeterMapData() {}

    @SerializedName("MeterSerialNumber") public String meterSerialNumber;
    @SerializedName("MtuEncodedOutputId") public String mtuEncodedOutputId;
    @SerializedName("MtuManufacturer") public String mtuManufacturer;
    /**
     * MtuSerialNumber and MtuSyncId are ints, so their JSON values must be integers within int
     * range.
     */
    @SerializedName("MtuSerialNumber") public int mtuSerialNumber;
    @SerializedName("MtuSyncId") public int mtuSyncId;

}
