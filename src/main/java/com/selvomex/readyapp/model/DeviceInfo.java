/*
 * Gson-mapped record holding a collector serial number, a KMP application frame string and an RSSI
 * value.
 */
package com.selvomex.readyapp.model;

import com.google.gson.annotations.SerializedName;

public class DeviceInfo {
    @SerializedName("CollectorSerialNumber")
    public String collectorSerialNumber;
    @SerializedName("KmpAppFrame")
    public String kmpAppFrame;
    @SerializedName("Rssi")
    public int rssi;
}
