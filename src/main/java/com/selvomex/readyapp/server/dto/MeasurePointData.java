package com.selvomex.readyapp.server.dto;

import f.a.c.y.c_2;

import java.util.List;

public class MeasurePointData extends SyncDataBase {

    @c_2("Meter") public MeterData meter;
    @c_2("Location") public LocationData location;
    @c_2("Customer") public CustomerData customer;
    @c_2("GroupIds") public List<String> groupSyncIds;
    /**
     * This field has no c_2 name, unlike the others here.
     */
    public int id;
}
