/*
 * Holds a from/to LocalDateTime pair with an InfoCode resolution and formats each end as a
 * localized date without the year, followed by the time of day. It crosses Android component
 * boundaries as a Parcelable. writeToParcel and the Parcel constructor exchange the three values
 * as strings in the fixed order from, to, resolution.
 */
package com.selvomex.readyapp.logger2;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;

import com.selvomex.readyapp.App;

import app.meter.alarm.InfoCode;

import java.text.SimpleDateFormat;

import org.joda.time.LocalDateTime;

public class DateRange implements Parcelable {

    private LocalDateTime from;
    private LocalDateTime to;

    private InfoCode resolution;

    /**
     * Taken from the user's date format settings for the application context, so the date order
     * follows the device locale.
     */
    private final SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat.getDateFormat(App.getInstance());
    // Localized date pattern with the year part removed
    private final String datePattern = dateFormat.toLocalizedPattern().replaceAll(".?[Yy].?", "");

    @SuppressLint("SimpleDateFormat")
    private final SimpleDateFormat formatter = new SimpleDateFormat(datePattern);

    public DateRange(LocalDateTime from, LocalDateTime to, InfoCode resolution) {
        this.from = from;
        this.to = to;
        this.resolution = resolution;
    }

    public LocalDateTime getTo() {
        return to;
    }

    public String formatTo() {
        // The time part is Joda's ISO LocalTime text, for example 14:30:00.000, appended after a
        // space.
        return formatter.format(to.toDate()) + " " + to.toLocalTime();
    }

    public String formatFrom() {
        return formatter.format(from.toDate()) + " " + from.toLocalTime();
    }

    public InfoCode getResolution() {
        return resolution;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // This order must match the reads in DateRange(Parcel), or from and to would be swapped.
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
        public DateRange[] newArray(int size) {
            return new DateRange[size];
        }
    };

    public void setTo(LocalDateTime to) {
        this.to = to;
    }

    public DateRange(Parcel parcel) {
        from = new LocalDateTime(parcel.readString());
        to = new LocalDateTime(parcel.readString());
        // This reads back the text written by resolution.toString(), so that text must be a name
        // InfoCode.valueOf accepts.
        resolution = InfoCode.valueOf(parcel.readString());
    }
}
