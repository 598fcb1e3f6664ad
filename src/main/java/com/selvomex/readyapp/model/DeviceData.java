/*
 * Holds the result of a successful check: the device serial number and the collectors that
 * reported the matching install frame. It is Parcelable so it can move between Android components.
 * The collector list is written with writeList and rebuilt with readList, which relies on
 * CollectorData's CREATOR.
 */
package com.selvomex.readyapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class DeviceData implements Parcelable {
    public String serialNumber;
    public List<CollectorData> collectors;

    public DeviceData(String serialNumber, List<CollectorData> collectors) {
        this.serialNumber = serialNumber;
        this.collectors = collectors;
    }

    @Override
    public String toString() {
        return "DeviceData{" +
                "serialNumber='" + serialNumber + '\'' +
                ", collectors=" + collectors +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.serialNumber);
        // writeList writes each CollectorData as a Parcelable; the constructor below must read the
        // serial number first and then the list.
        dest.writeList(this.collectors);
    }

    protected DeviceData(Parcel in) {
        this.serialNumber = in.readString();
        // readList fills an existing list, so one is created first; the CollectorData class loader
        // lets the Parcel find CollectorData.CREATOR.
        this.collectors = new ArrayList<CollectorData>();
        in.readList(this.collectors, CollectorData.class.getClassLoader());
    }

    public static final Parcelable.Creator<DeviceData> CREATOR = new Parcelable.Creator<DeviceData>() {
        @Override
        public DeviceData createFromParcel(Parcel source) {
            return new DeviceData(source);
        }

        @Override
        public DeviceData[] newArray(int size) {
            return new DeviceData[size];
        }
    };
}
