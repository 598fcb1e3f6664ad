/*
 * One command inside an order. It holds the option it came from (name, topic and presentation
 * args), the command's id, type and args, and a device type filter.
 */
package com.selvomex.readyapp.server.dto;

import com.google.gson.annotations.SerializedName;

public class OrderCommandData {

    @SerializedName("OptionName") public String optionName;
    @SerializedName("OptionTopic") public String optionTopic;
    @SerializedName("OptionPresentationArgs") public String optionPresentationArgs;
    @SerializedName("CommandId") public String commandId;
    @SerializedName("CommandType") public String commandType;
    @SerializedName("CommandArgs") public String commandArgs;
    /**
     * OrderCommandDataV2 has the same fields but carries an inventory filter in place of this one.
     */
    @SerializedName("OptionDeviceTypeFilter") public String optionDeviceTypeFilter;
}
