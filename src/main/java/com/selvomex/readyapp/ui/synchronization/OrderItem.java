/*
 * Three package-visible fields are parceled in a fixed order: orderId, name, then metersInOrder as
 * an int. The private Parcel constructor, which CREATOR calls, reads them back in that order. A
 * new OrderItem() starts with null strings and a zero count.
 */
package com.selvomex.readyapp.ui.synchronization;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One selected order as carried by OrdersParcelable.
 */
class OrderItem implements Parcelable {

    public static final Creator<OrderItem> CREATOR = new Creator<OrderItem>() {
        @Override
        public OrderItem createFromParcel(Parcel in) {
            return new OrderItem(in);
        }

        @Override
        public OrderItem[] newArray(int size) {
            return new OrderItem[size];
        }
    };

    String orderId;
    String name;
    int metersInOrder;

    OrderItem() {
    }

    private OrderItem(Parcel in) {
        orderId = in.readString();
        name = in.readString();
        metersInOrder = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(orderId);
        dest.writeString(name);
        dest.writeInt(metersInOrder);
    }
}
