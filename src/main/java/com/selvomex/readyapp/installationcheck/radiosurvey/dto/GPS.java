/*
 * Carries a GPS fix both as JSON through Gson and between Android components as a Parcelable. The
 * timestamp is kept in seconds, and the helpers convert to and from milliseconds. writeToParcel
 * and the Parcel constructor must handle the four fields in the same order.
 */
package com.selvomex.readyapp.installationcheck.radiosurvey.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.selvomex.readyapp.util.SimpleDateUtils;

import java.util.Date;

public class GPS implements Parcelable {

    @SerializedName("longitude")
    public double longitude;
    @SerializedName("latitude")
    public double latitude;
    @SerializedName("precision")
    public int precision;
    @SerializedName("timestamp")
    public long timestamp;

    public GPS() {
    }

    /**
     * For example, 3 s gives 3000 ms; the multiply is done in long, so it cannot overflow int.
     */
    public long getTimestampInMilliseconds() {
        return timestamp * 1000;
    }

    /**
     * Integer division truncates, so 2500 ms is stored as 2 s.
     */
    public void setTimestampFromMilliseconds(long timestamp) {
        this.timestamp = timestamp / 1000;
    }

    @Override
    public String toString() {
        // This goes through the millisecond getter because Date expects milliseconds, not the
        // stored seconds.
        return "GPS Location { Latitude: " + latitude + ", Longitude: " + longitude + ", Precision: " + precision + "m, Timestamp: " + SimpleDateUtils.formatDate(new Date(getTimestampInMilliseconds())) + " } ";
    }

    @Override public int describeContents() {
        return 0;
    }

    /**
     * The order is longitude, latitude, precision, timestamp, and the Parcel constructor reads
     * them back in that order; changing one side alone would mix up the fields.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.longitude);
        dest.writeDouble(this.latitude);
        dest.writeInt(this.precision);
        dest.writeLong(this.timestamp);
    }

    protected GPS(Parcel in) {
        this.longitude = in.readDouble();
        this.latitude = in.readDouble();
        this.precision = in.readInt();
        this.timestamp = in.readLong();
    }

    /**
     * Parcelable needs this CREATOR to rebuild a GPS, or an array of them, from a Parcel.
     */
    public static final Creator<GPS> CREATOR = new Creator<GPS>() {
        @Override public GPS createFromParcel(Parcel source) {return new GPS(source);}

        @Override public GPS[] newArray(int size) {return new GPS[size];}
    };
}
