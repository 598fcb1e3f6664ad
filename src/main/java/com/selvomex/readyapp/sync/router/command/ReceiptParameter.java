package com.selvomex.readyapp.sync.router.command;

import f.a.c.y.c_2;

public class ReceiptParameter
{
    @c_2("MeterExchangeSyncId")
    public String meterExchangeSyncId;

    @c_2("Culture")
    public String culture;

    /**
     * culture is passed through as given, with no validation or default.
     */
    public ReceiptParameter(String meterExchangeSyncId, String culture)
    {
        this.meterExchangeSyncId = meterExchangeSyncId;
        this.culture = culture;
    }
}
