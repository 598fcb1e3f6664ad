/*
 * Parameter payload carrying a token and a device id under the keys Token and DeviceId, stored
 * exactly as passed to the constructor.
 */
package com.selvomex.readyapp.sync.router.command;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("UnusedDeclaration")
public class MobileDeviceParameter
{
    @SerializedName("Token")
    public String token;

    @SerializedName("DeviceId")
    public String deviceId;


    public MobileDeviceParameter(String token, String deviceId)
    {
        this.token = token;
        this.deviceId = deviceId;
    }
}
