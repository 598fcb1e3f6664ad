/*
 * Summary of one order: its id, its name and how many meters it contains.
 */
package com.selvomex.readyapp.server.dto;

import com.google.gson.annotations.SerializedName;

public class OrderListItemData extends SyncDataBase {

    public OrderListItemData() {}

    @SerializedName("OrderId") public String orderId;
    @SerializedName("Name") public String name;
    @SerializedName("MetersInOrder") public int metersInOrder;
}
