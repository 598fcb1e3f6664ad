/*
 * Describes one link in a response: it names an infrastructure device by type, manufacturer,
 * serial number, version and system identifier, and adds an lqi value, each under its own Gson
 * key.
 */
package com.selvomex.readyapp.installationcheck.radiosurvey.dto;

import com.google.gson.annotations.SerializedName;

public class Link {
    @SerializedName("infrastructureDeviceType")
    public int infrastructureDeviceType;
    @SerializedName("infrastructureManufacturerID")
    public String infrastructureManufacturerId;
    @SerializedName("infrastructureSerialNumber")
    public int infrastructureSerialNumber;
    @SerializedName("infrastructureVersion")
    public int infrastructureVersion;
    @SerializedName("systemIdentifier")
    public int systemIdentifier;
    @SerializedName("lqi")
    public int lqi;
}
