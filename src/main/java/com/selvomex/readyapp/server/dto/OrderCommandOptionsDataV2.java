/*
 * Same as OrderCommandOptionsData, but each item is parsed as OrderCommandOptionDataV2, still
 * under the Options key.
 */
package com.selvomex.readyapp.server.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OrderCommandOptionsDataV2 extends DeltaSyncResult<OrderCommandOptionDataV2> {

    public OrderCommandOptionsDataV2() {}

    @SerializedName("MaxUpdateSeqNo") public long maxUpdateSeqNo;
    /**
     * This shares the Options key with the first version, so the class chosen at parse time alone
     * decides which filter field gets filled.
     */
    @SerializedName("Options") public List<OrderCommandOptionDataV2> orderCommandOptions;

    @Override
    public List<OrderCommandOptionDataV2> getItems() {
        return this.orderCommandOptions;
    }

    @Override
    public long getMaxUpdateSeqNo() {
        return this.maxUpdateSeqNo;
    }
}
