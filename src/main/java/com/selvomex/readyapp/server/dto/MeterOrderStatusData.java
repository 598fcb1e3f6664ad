/*
 * Per-meter outcome of an order run: the meter uri, its register values and two flags.
 */
package com.selvomex.readyapp.server.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MeterOrderStatusData {

    public MeterOrderStatusData() {}

    @SerializedName("Meter") public String meterUri;
    /**
     * This is null if the key is missing from parsed JSON. When serializing, Gson omits null
     * fields by default.
     */
    @SerializedName("RegisterValues") public List<RegisterValueData> registerValues;
    @SerializedName("IsManualReading") public boolean isManual;
    @SerializedName("OmitElectronicallyReadMeterFilter") public boolean omitElectronicallyReadMeterFilter;
}
