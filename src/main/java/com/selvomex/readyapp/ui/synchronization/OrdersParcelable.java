/*
 * Carries an order list and its maxUpdateSeqNo between Android components as a Parcelable.
 * fromOrderListData copies orderId, name and metersInOrder from each OrderListItemData into an
 * OrderItem. writeToParcel and the private Parcel constructor serialize maxUpdateSeqNo and the
 * items. toOrderListData rebuilds an OrderListData, and TransferDataActivity uses it after reading
 * the EXTRA_ORDERS intent extra.
 */
package com.selvomex.readyapp.ui.synchronization;

import android.os.Parcel;
import android.os.Parcelable;

import com.selvomex.readyapp.server.dto.OrderListData;
import com.selvomex.readyapp.server.dto.OrderListItemData;

import java.util.ArrayList;
import java.util.List;

public class OrdersParcelable implements Parcelable {

    public static final Creator CREATOR = new Creator() {
        @Override
        public OrdersParcelable createFromParcel(Parcel parcel) {
            return new OrdersParcelable(parcel);
        }
        @Override
        public OrdersParcelable[] newArray(int i) {
            return new OrdersParcelable[i];
        }
    };

    public long maxUpdateSeqNo;
    private List<OrderItem> orders;

    /**
     * A null orders list inside orderListData throws NullPointerException in the for-each loop.
     */
    public static OrdersParcelable fromOrderListData(OrderListData orderListData) {
        OrdersParcelable ordersParcelable = new OrdersParcelable();
        ordersParcelable.maxUpdateSeqNo = orderListData.maxUpdateSeqNo;

        ordersParcelable.orders = new ArrayList<>();
        for (OrderListItemData orderData : orderListData.orders) {
            OrderItem orderItem = new OrderItem();
            orderItem.orderId = orderData.orderId;
            orderItem.name = orderData.name;
            orderItem.metersInOrder = orderData.metersInOrder;

            ordersParcelable.orders.add(orderItem);
        }

        return ordersParcelable;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        // The write order must match the reads in the Parcel constructor: maxUpdateSeqNo first,
        // then orders.
        dest.writeLong(maxUpdateSeqNo);
        dest.writeList(orders);
    }

    OrdersParcelable(){
    }

    private OrdersParcelable(Parcel in){
        this.maxUpdateSeqNo = in.readLong();
        // The list is created first because readList appends into the list it is given.
        this.orders = new ArrayList<>();
        in.readList(this.orders, GroupItem.class.getClassLoader());
    }

    public static OrderListData toOrderListData(OrdersParcelable ordersParcelable) {
        OrderListData orderListData = new OrderListData();
        orderListData.maxUpdateSeqNo = ordersParcelable.maxUpdateSeqNo;
        orderListData.orders = new ArrayList<>();

        // There is no null check here, so orders must already have been set by fromOrderListData
        // or by the Parcel constructor.
        for (OrderItem orderItem : ordersParcelable.orders) {
            OrderListItemData orderData = new OrderListItemData();
            orderData.orderId = orderItem.orderId;
            orderData.name = orderItem.name;
            orderData.metersInOrder = orderItem.metersInOrder;

            orderListData.orders.add(orderData);
        }

        return orderListData;
    }

}
