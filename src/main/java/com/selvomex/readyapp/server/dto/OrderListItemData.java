package com.selvomex.readyapp.server.dto;

import f.a.c.y.c_2;

public class OrderListItemData extends SyncDataBase {

    public OrderListItemData() {}

    @c_2("OrderId") public String orderId;
    @c_2("Name") public String name;
    /**
     * Only a count. The meters themselves are not listed here.
     */
    @c_2("MetersInOrder") public int metersInOrder;
}
