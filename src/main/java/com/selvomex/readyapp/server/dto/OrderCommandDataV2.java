/*
 * Same shape as OrderCommandData, except that the last filter targets device inventory instead of
 * device type.
 */
package com.selvomex.readyapp.server.dto;

import com.google.gson.annotations.SerializedName;

public class OrderCommandDataV2 {

    @SerializedName("OptionName") public String optionName;
    @SerializedName("OptionTopic") public String optionTopic;
    @SerializedName("OptionPresentationArgs") public String optionPresentationArgs;
    @SerializedName("CommandId") public String commandId;
    @SerializedName("CommandType") public String commandType;
    @SerializedName("CommandArgs") public String commandArgs;
    /**
     * JSON carrying OptionDeviceTypeFilter leaves this null, because Gson ignores keys it has no
     * field for.
     */
    @SerializedName("OptionDeviceInventoryFilter") public String optionDeviceInventoryFilter;
}
