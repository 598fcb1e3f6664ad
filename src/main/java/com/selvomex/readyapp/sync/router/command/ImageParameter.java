package com.selvomex.readyapp.sync.router.command;

import f.a.c.y.c_2;

@SuppressWarnings("UnusedDeclaration")
public class ImageParameter
{
    @c_2("MeterExchangeSyncId")
    public String meterExchangeSyncId;

    @c_2("ImageSyncId")
    public String imageSyncId;

    /**
     * Both ids are stored as given; null is kept, not checked.
     */
    public ImageParameter(String meterExchangeSyncId, String imageSyncId)
    {
        this.meterExchangeSyncId = meterExchangeSyncId;
        this.imageSyncId = imageSyncId;
    }
}
