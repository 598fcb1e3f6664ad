package com.selvomex.readyapp.server.dto;

import f.a.c.y.c_2;

public class OrderCommandDataV2 {

    @c_2("OptionName") public String optionName;
    @c_2("OptionTopic") public String optionTopic;
    @c_2("OptionPresentationArgs") public String optionPresentationArgs;
    @c_2("CommandId") public String commandId;
    @c_2("CommandType") public String commandType;
    @c_2("CommandArgs") public String commandArgs;
    /**
     * This is the only difference from OrderCommandData: this inventory filter takes the place of
     * OptionDeviceTypeFilter.
     */
    @c_2("OptionDeviceInventoryFilter") public String optionDeviceInventoryFilter;
}
