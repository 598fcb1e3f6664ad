package com.selvomex.readyapp.server.dto;

import f.a.c.y.c_2;

public class OrderCommandData {

    @c_2("OptionName") public String optionName;
    @c_2("OptionTopic") public String optionTopic;
    @c_2("OptionPresentationArgs") public String optionPresentationArgs;
    @c_2("CommandId") public String commandId;
    @c_2("CommandType") public String commandType;
    @c_2("CommandArgs") public String commandArgs;
    /**
     * Filters by device type. The V2 class has OptionDeviceInventoryFilter here instead.
     */
    @c_2("OptionDeviceTypeFilter") public String optionDeviceTypeFilter;
}
