/*
 * Immutable value of four final fields that screens can pass in a Bundle or Intent as a
 * Parcelable. CREATOR rebuilds it through the private Parcel constructor, which reads the fields
 * back in the order writeToParcel writes them.
 */
package com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the MTU setup summary shows: title, subtitle (the reading), whether the reading succeeded,
 * and a description (the result message).
 */
public class MtuDetails implements Parcelable {
    public final String title;
    public final String subtitle;
    public final boolean enabled;
    public final String description;

    public MtuDetails(String title, String subtitle, boolean enabled, String description) {
        this.title = title;
        this.subtitle = subtitle;
        this.enabled = enabled;
        this.description = description;
    }

    private MtuDetails(Parcel in) {
        // The read order must match writeToParcel exactly; swapping two reads would put the
        // subtitle into the title.
        title = in.readString();
        subtitle = in.readString();
        // The flag travels as an int: writeToParcel writes 1 for true and 0 for false, and any
        // nonzero value reads back as true.
        enabled = in.readInt() != 0;
        description = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeString(description);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MtuDetails> CREATOR = new Creator<MtuDetails>() {
        @Override
        public MtuDetails createFromParcel(Parcel in) {
            return new MtuDetails(in);
        }

        @Override
        public MtuDetails[] newArray(int size) {
            return new MtuDetails[size];
        }
    };
}
