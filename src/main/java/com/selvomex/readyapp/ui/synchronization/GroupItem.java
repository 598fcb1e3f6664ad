/*
 * Four package-visible fields are parceled in a fixed order: name, uri, size as an int, then
 * updateSeqNo as a long. The private Parcel constructor must read them back in that same order.
 * The no-argument constructor leaves the strings null and the numbers zero for the caller to fill.
 */
package com.selvomex.readyapp.ui.synchronization;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One selected group as carried by GroupsParcelable.
 */
class GroupItem implements Parcelable {

    public static final Creator<GroupItem> CREATOR = new Creator<GroupItem>() {
        @Override
        public GroupItem createFromParcel(Parcel in) {
            return new GroupItem(in);
        }

        @Override
        public GroupItem[] newArray(int size) {
            return new GroupItem[size];
        }
    };

    String name;
    String uri;
    int size;
    long updateSeqNo;

    GroupItem() {
    }

    private GroupItem(Parcel in) {
        name = in.readString();
        uri = in.readString();
        size = in.readInt();
        updateSeqNo = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(uri);
        dest.writeInt(size);
        dest.writeLong(updateSeqNo);
    }
}
