/*
 * Server reply to an order execution, listing the meters, OBIS codes, units and reading sources it
 * flagged as invalid.
 */
package com.selvomex.readyapp.server.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OrderExecutionResponseData {

    public OrderExecutionResponseData() {}

    /**
     * Each of these lists is null, not empty, when its key is absent from the reply.
     */
    @SerializedName("InvalidMeters") public List<String> invalidMeters;
    @SerializedName("InvalidObisCodes") public List<String> invalidObisCodes;
    @SerializedName("InvalidUnits") public List<String> invalidUnits;
    @SerializedName("InvalidMeterReadingSource") public List<String> invalidMeterReadingSource;
}
