package com.selvomex.readyapp.server.dto;

import f.a.c.y.c_2;

public class OrderCommandOptionData extends SyncDataBase {

    public OrderCommandOptionData() {}

    @c_2("Name") public String name;
    @c_2("Topic") public String topic;
    @c_2("PresentationArgs") public String presentationArgs;
    @c_2("CommandType") public String commandType;
    @c_2("CommandArgs") public String commandArgs;
    /**
     * Differs from the V2 option only here: device type instead of device inventory.
     */
    @c_2("DeviceTypeFilter") public String deviceTypeFilter;
}
