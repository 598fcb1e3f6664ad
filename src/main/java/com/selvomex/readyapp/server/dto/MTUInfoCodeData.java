package com.selvomex.readyapp.server.dto;

import f.a.c.y.c_2;

public class MTUInfoCodeData extends SyncDataBase {

    public MTUInfoCodeData() {}

    @c_2("Timestamp") public String timestamp;
    @c_2("GatewaySerialNumber") public String serialNumber;
    @c_2("GatewayManufacturer") public String manufacturer;
    /**
     * A Java byte, so only values from -128 to 127 fit.
     */
    @c_2("Value") public byte value;
}
