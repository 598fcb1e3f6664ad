package com.selvomex.readyapp.server.dto;

import f.a.c.y.c_2;

import java.util.List;

public class OrderExecutionResponseData {

    public OrderExecutionResponseData() {}

    /**
     * Each list holds rejected entries of one kind. Lists the payload leaves out stay null.
     */
    @c_2("InvalidMeters") public List<String> invalidMeters;
    @c_2("InvalidObisCodes") public List<String> invalidObisCodes;
    @c_2("InvalidUnits") public List<String> invalidUnits;
    @c_2("InvalidMeterReadingSource") public List<String> invalidMeterReadingSource;
}
