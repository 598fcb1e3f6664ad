/*
 * Delta-sync page of order summaries under the Orders key, with its highest update sequence
 * number.
 */
package com.selvomex.readyapp.server.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OrderListData extends DeltaSyncResult<OrderListItemData> {

    public OrderListData() {}

    @SerializedName("Orders") public List<OrderListItemData> orders;
    @SerializedName("MaxUpdateSeqNo") public long maxUpdateSeqNo;

    @Override
    public List<OrderListItemData> getItems() {
        // This is null when the Orders key is absent.
        return this.orders;
    }

    @Override
    public long getMaxUpdateSeqNo() {
        return this.maxUpdateSeqNo;
    }
}
