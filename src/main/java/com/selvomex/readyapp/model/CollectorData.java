/*
 * Pairs a collector serial number with an rssi reading. DeviceCheckHandler builds one per
 * collector that reported the matching install frame, and DeviceData carries a list of them across
 * Parcels.
 */
package com.selvomex.readyapp.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CollectorData implements Parcelable {
    public String serialNumber;
    public int rssi;

    public CollectorData(String serialNumber, int rssi) {
        this.serialNumber = serialNumber;
        this.rssi = rssi;
    }

    @Override
    public String toString() {
        return "CollectorData{" +
                "serialNumber='" + serialNumber + '\'' +
                ", rssi=" + rssi +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This writes a String and then an int; the Parcel constructor below must read them in the
        // same order.
        dest.writeString(this.serialNumber);
        dest.writeInt(this.rssi);
    }

    protected CollectorData(Parcel in) {
        this.serialNumber = in.readString();
        this.rssi = in.readInt();
    }

    /**
     * Parcel.readList in DeviceData finds this CREATOR through the class loader to rebuild each
     * collector.
     */
    public static final Parcelable.Creator<CollectorData> CREATOR = new Parcelable.Creator<CollectorData>() {
        @Override
        public CollectorData createFromParcel(Parcel source) {
            return new CollectorData(source);
        }

        @Override
        public CollectorData[] newArray(int size) {
            return new CollectorData[size];
        }
    };
}
