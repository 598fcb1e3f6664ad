/*
 * Parameter payload pairing two sync ids under the keys MeterExchangeSyncId and ImageSyncId. The
 * constructor stores both strings unchanged, nulls included.
 */
package com.selvomex.readyapp.sync.router.command;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("UnusedDeclaration")
public class ImageParameter
{
    @SerializedName("MeterExchangeSyncId")
    public String meterExchangeSyncId;

    @SerializedName("ImageSyncId")
    public String imageSyncId;

    public ImageParameter(String meterExchangeSyncId, String imageSyncId)
    {
        this.meterExchangeSyncId = meterExchangeSyncId;
        this.imageSyncId = imageSyncId;
    }
}
