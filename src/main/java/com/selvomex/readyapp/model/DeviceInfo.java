package com.selvomex.readyapp.model;

import com.google.gson.annotations.SerializedName;

/**
 * Fields bind to the same-named JSON keys through Gson; a missing Rssi reads as 0.
 */
public class DeviceInfo {
    @SerializedName("CollectorSerialNumber")
    public String CollectorSerialNumber;
    @SerializedName("KmpAppFrame")
    public String KmpAppFrame;
    @SerializedName("Rssi")
    public int Rssi;
}
