/*
 * Status of one command on one meter at a UTC time.
 */
package com.selvomex.readyapp.server.dto;

import com.google.gson.annotations.SerializedName;

public class OrderCommandStatusData extends SyncDataBase {

    public OrderCommandStatusData() {}

    @SerializedName("MeterSerialNumber") public String meterSerialNumber;
    @SerializedName("CommandId") public String commandId;
    @SerializedName("TimeUtc") public String timeUtc;
    /**
     * This is an int code, and this class gives its values no meaning.
     */
    @SerializedName("Status") public int status;
}
