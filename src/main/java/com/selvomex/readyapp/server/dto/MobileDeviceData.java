package com.selvomex.readyapp.server.dto;

import f.a.c.y.c_2;

public class MobileDeviceData {

    public MobileDeviceData() {}

    /**
     * Carries only the name. The token and id are in MobileDeviceAuthentication.
     */
    @c_2("DeviceName") public String deviceName;
}
