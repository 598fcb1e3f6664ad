package com.selvomex.readyapp.server.dto;

import f.a.c.y.c_2;

import java.util.List;

public class MeterOrderStatusData {

    public MeterOrderStatusData() {}

    /**
     * Holds a meter URI string, not a MeterData object, despite the Meter key.
     */
    @c_2("Meter") public String meterUri;
    @c_2("RegisterValues") public List<RegisterValueData> registerValues;
    @c_2("IsManualReading") public boolean isManual;
    @c_2("OmitElectronicallyReadMeterFilter") public boolean omitElectronicallyReadMeterFilter;
}
