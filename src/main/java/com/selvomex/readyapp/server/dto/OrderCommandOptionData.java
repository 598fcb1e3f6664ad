/*
 * One selectable command option for orders: name, topic, presentation args, command type and args,
 * and a device type filter.
 */
package com.selvomex.readyapp.server.dto;

import com.google.gson.annotations.SerializedName;

public class OrderCommandOptionData extends SyncDataBase {

    public OrderCommandOptionData() {}

    /**
     * These fields reappear in OrderCommandData with the Option prefix.
     */
    @SerializedName("Name") public String name;
    @SerializedName("Topic") public String topic;
    @SerializedName("PresentationArgs") public String presentationArgs;
    @SerializedName("CommandType") public String commandType;
    @SerializedName("CommandArgs") public String commandArgs;
    @SerializedName("DeviceTypeFilter") public String deviceTypeFilter;
}
