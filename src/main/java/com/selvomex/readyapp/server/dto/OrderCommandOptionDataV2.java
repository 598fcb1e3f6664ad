/*
 * V2 command option that matches OrderCommandOptionData field for field, except that its filter is
 * DeviceInventoryFilter instead of DeviceTypeFilter.
 */
package com.selvomex.readyapp.server.dto;

import com.google.gson.annotations.SerializedName;

public class OrderCommandOptionDataV2 extends SyncDataBase {

    public OrderCommandOptionDataV2() {}

    @SerializedName("Name") public String name;
    @SerializedName("Topic") public String topic;
    @SerializedName("PresentationArgs") public String presentationArgs;
    @SerializedName("CommandType") public String commandType;
    @SerializedName("CommandArgs") public String commandArgs;
    /**
     * This corresponds to OptionDeviceInventoryFilter in OrderCommandDataV2.
     */
    @SerializedName("DeviceInventoryFilter") public String deviceInventoryFilter;
}
