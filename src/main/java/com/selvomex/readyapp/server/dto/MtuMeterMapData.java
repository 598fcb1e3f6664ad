package com.selvomex.readyapp.server.dto;

import f.a.c.y.c_2;

public class MtuMeterMapData extends SyncDataBase {

    public MtuMeterMapData() {}

    @c_2("MeterSerialNumber") public String meterSerialNumber;
    @c_2("MtuEncodedOutputId") public String mtuEncodedOutputId;
    @c_2("MtuManufacturer") public String mtuManufacturer;
    /**
     * Both MTU numbers are ints, while the meter serial is a String.
     */
    @c_2("MtuSerialNumber") public int mtuSerialNumber;
    @c_2("MtuSyncId") public int mtuSyncId;

}
