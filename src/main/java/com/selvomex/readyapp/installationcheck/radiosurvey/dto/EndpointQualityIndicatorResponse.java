/*
 * Holds a response that Gson fills from JSON, matching fields by their @SerializedName keys; links
 * holds one Link per entry in the "links" array.
 */
package com.selvomex.readyapp.installationcheck.radiosurvey.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The response model
 */
public class EndpointQualityIndicatorResponse {

    @SerializedName("endpointDeviceType")
    public int endpointDeviceType;
    @SerializedName("endpointManufacturerID")
    public String endpointManufacturerId;
    @SerializedName("endpointSerialNumber")
    public int  endpointSerialNumber;
    @SerializedName("endpointVersion")
    public int  endpointVersion;
    @SerializedName("systemIdentifier")
    public int  systemIdentifier;
    @SerializedName("eqi")
    public int  eqi;
    @SerializedName("links")
    public List<Link> links;
    /**
     * A boxed Long, so it stays null when the JSON has no responseTimestamp, instead of defaulting
     * to 0.
     */
    @SerializedName("responseTimestamp")
    public Long responseTimestamp;

}
