/*
 * One record linking a meter, given by serial number and manufacturer, to a gateway at a
 * timestamp.
 */
package com.selvomex.readyapp.server.dto;

import com.google.gson.annotations.SerializedName;

public class MeterDataPointSelvomexUniqueIdentificationData extends SyncDataBase {

    @SerializedName("Timestamp") public String timestamp;
    /**
     * This is an int here, while MTUInfoCodeData maps the same key to a String, so the JSON value
     * must be a number.
     */
    @SerializedName("GatewaySerialNumber") public int gatewaySerialNumber;
    @SerializedName("GatewayManufacturer") public String gatewayManufacturer;
    @SerializedName("MeterSerialNumber") public String meterSerialNumber;
    @SerializedName("MeterManufacturer") public String meterManufacturer;
}
