/*
 * Parameter payload naming a meter exchange sync id and a culture string, written under
 * MeterExchangeSyncId and Culture and stored as passed.
 */
package com.selvomex.readyapp.sync.router.command;

import com.google.gson.annotations.SerializedName;

public class ReceiptParameter
{
    @SerializedName("MeterExchangeSyncId")
    public String meterExchangeSyncId;

    @SerializedName("Culture")
    public String culture;

    public ReceiptParameter(String meterExchangeSyncId, String culture)
    {
        this.meterExchangeSyncId = meterExchangeSyncId;
        this.culture = culture;
    }
}
