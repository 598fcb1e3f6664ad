package com.selvomex.readyapp.server.dto;

import f.a.c.y.c_2;

public class OrderCommandStatusData extends SyncDataBase {

    public OrderCommandStatusData() {}

    @c_2("MeterSerialNumber") public String meterSerialNumber;
    @c_2("CommandId") public String commandId;
    @c_2("TimeUtc") public String timeUtc;
    /**
     * A plain int, and no range is enforced here.
     */
    @c_2("Status") public int status;
}
