package com.selvomex.readyapp.logger2;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;

import com.selvomex.readyapp.App;

import app.meter.alarm.InfoCode;

import java.text.SimpleDateFormat;

import m.b.a.q;

public class DateRange implements Parcelable {

    private q from;
    private q to;

    private InfoCode resolution;

    /**
     * Follows the device's date format setting, so output order varies by locale.
     */
    private final SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat.getDateFormat(App.getInstance());
    // Localized date pattern with the year part removed
    private final String datePattern = dateFormat.toLocalizedPattern().replaceAll(".?[Yy].?", "");

    @SuppressLint("SimpleDateFormat")
    private final SimpleDateFormat formatter = new SimpleDateFormat(datePattern);

    public DateRange(q from, q to, InfoCode resolution) {
        this.from = from;
        this.to = to;
        this.resolution = resolution;
    }

    public q getTo() {
        return to;
    }

    public String formatTo() {
        return formatter.format(to.g()) + " " + to.f();
    }

    public String formatFrom() {
        return formatter.format(from.g()) + " " + from.f();
    }

    public InfoCode getResolution() {
        return resolution;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Values are written as strings and rebuilt from them in the Parcel constructor, so keep this
     * order in step with it.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(from.toString());
        parcel.writeString(to.toString());
        parcel.writeString(resolution.toString());
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public DateRange createFromParcel(Parcel parcel) {
            return new DateRange(parcel);
        }

        @Override
        public DateRange[] newArray(int i) {
            return new DateRange[i];
        }
    };

    public void setTo(q to) {
        this.to = to;
    }

    /**
     * Reads in the order writeToParcel writes: from, to, then resolution.
     */
    public DateRange(Parcel parcel) {
        from = new q(parcel.readString());
        to = new q(parcel.readString());
        resolution = InfoCode.valueOf(parcel.readString());
    }
}
