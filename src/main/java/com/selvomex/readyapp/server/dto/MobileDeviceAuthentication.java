/*
 * Value holder for a device's authentication. The constructor stores the token, device name and
 * device id exactly as given, with no checks.
 */
package com.selvomex.readyapp.server.dto;

public class MobileDeviceAuthentication {

    public MobileDeviceAuthentication(String token, String deviceName, String deviceId) {
        this.Token = token;
        this.DeviceName = deviceName;
        this.DeviceId = deviceId;
    }

    /**
     * These fields have no SerializedName, so under Gson's default naming their keys match the
     * capitalized field names.
     */
    public String Token;
    public String DeviceName;
    public String DeviceId;
}
