package com.selvomex.readyapp.server.dto;

import f.a.c.y.c_2;

public class OrderCommandOptionDataV2 extends SyncDataBase {

    public OrderCommandOptionDataV2() {}

    @c_2("Name") public String name;
    @c_2("Topic") public String topic;
    @c_2("PresentationArgs") public String presentationArgs;
    @c_2("CommandType") public String commandType;
    @c_2("CommandArgs") public String commandArgs;
    /**
     * The V1 option has DeviceTypeFilter in this place. All the other fields match.
     */
    @c_2("DeviceInventoryFilter") public String deviceInventoryFilter;
}
