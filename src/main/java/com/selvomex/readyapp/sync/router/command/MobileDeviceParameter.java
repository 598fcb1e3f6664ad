package com.selvomex.readyapp.sync.router.command;

import f.a.c.y.c_2;

@SuppressWarnings("UnusedDeclaration")
public class MobileDeviceParameter
{
    @c_2("Token")
    public String token;

    @c_2("DeviceId")
    public String deviceId;


    /**
     * The token and device id are stored as given, without checks.
     */
    public MobileDeviceParameter(String token, String deviceId)
    {
        this.token = token;
        this.deviceId = deviceId;
    }
}
