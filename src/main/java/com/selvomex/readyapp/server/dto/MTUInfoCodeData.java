/*
 * Carries one MTU info code reading, with its gateway given by serial number and manufacturer.
 */
package com.selvomex.readyapp.server.dto;

import com.google.gson.annotations.SerializedName;

public class MTUInfoCodeData extends SyncDataBase {

    public MTUInfoCodeData() {}

    @SerializedName("Timestamp") public String timestamp;
    @SerializedName("GatewaySerialNumber") public String serialNumber;
    @SerializedName("GatewayManufacturer") public String manufacturer;
    /**
     * The type is byte, so only values from -128 to 127 fit.
     */
    @SerializedName("Value") public byte value;
}
