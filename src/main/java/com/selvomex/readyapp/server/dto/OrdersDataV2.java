/*
 * Like OrdersData, but each entry under Orders is parsed as OrderDataV2.
 */
package com.selvomex.readyapp.server.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OrdersDataV2 extends DeltaSyncResult<OrderDataV2> {

    public OrdersDataV2() {}

    @SerializedName("Orders") public List<OrderDataV2> orders;
    @SerializedName("MaxUpdateSeqNo") public long maxUpdateSeqNo;

    @Override
    public List<OrderDataV2> getItems() {
        // This is null if Orders is absent, because Gson leaves the field unset.
        return this.orders;
    }

    @Override
    public long getMaxUpdateSeqNo() {
        return this.maxUpdateSeqNo;
    }
}
