/*
 * Delta-sync page of command options read from the Options key, with the page's highest update
 * sequence number.
 */
package com.selvomex.readyapp.server.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OrderCommandOptionsData extends DeltaSyncResult<OrderCommandOptionData> {

    public OrderCommandOptionsData() {}

    @SerializedName("MaxUpdateSeqNo") public long maxUpdateSeqNo;
    /**
     * The JSON key is Options, not OrderCommandOptions. Changing the annotation would leave this
     * list null when parsing the same responses.
     */
    @SerializedName("Options") public List<OrderCommandOptionData> orderCommandOptions;

    @Override
    public List<OrderCommandOptionData> getItems() {
        // This is null when the Options key is absent.
        return this.orderCommandOptions;
    }

    @Override
    public long getMaxUpdateSeqNo() {
        return this.maxUpdateSeqNo;
    }
}
