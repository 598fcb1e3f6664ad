package com.selvomex.readyapp.server.dto;

import f.a.c.y.c_2;

public class MeterDataPointSelvomexUniqueIdentificationData extends SyncDataBase {

    @c_2("Timestamp") public String timestamp;
    /**
     * An int here, while other classes hold the gateway serial as a String.
     */
    @c_2("GatewaySerialNumber") public int gatewaySerialNumber;
    @c_2("GatewayManufacturer") public String gatewayManufacturer;
    @c_2("MeterSerialNumber") public String meterSerialNumber;
    @c_2("MeterManufacturer") public String meterManufacturer;
}
