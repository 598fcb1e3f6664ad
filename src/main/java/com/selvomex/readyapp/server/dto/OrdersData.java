/*
 * Delta-sync page of full OrderData records, under the same Orders key that OrderListData uses for
 * summaries.
 */
package com.selvomex.readyapp.server.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OrdersData extends DeltaSyncResult<OrderData> {

    public OrdersData() {}

    @SerializedName("Orders") public List<OrderData> orders;
    @SerializedName("MaxUpdateSeqNo") public long maxUpdateSeqNo;

    @Override
    public List<OrderData> getItems() {
        // This is null if the Orders key is absent.
        return this.orders;
    }

    @Override
    public long getMaxUpdateSeqNo() {
        return this.maxUpdateSeqNo;
    }
}
