/*
 * Holds only a device name, under the DeviceName key.
 */
package com.selvomex.readyapp.server.dto;

import com.google.gson.annotations.SerializedName;

public class MobileDeviceData {

    public MobileDeviceData() {}

    @SerializedName("DeviceName") public String deviceName;
}
