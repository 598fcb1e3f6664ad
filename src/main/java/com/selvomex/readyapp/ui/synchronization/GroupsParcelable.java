/*
 * Carries a list of groups between Android components as a Parcelable. fromGroupsData copies name,
 * uri, size and updateSeqNo from each GroupData into a GroupItem. writeToParcel and the private
 * Parcel constructor serialize syncVersion, totalCount and that item list. toGroupsData copies the
 * items back into a new GroupsData, and TransferDataActivity uses it after reading the
 * EXTRA_GROUPS intent extra.
 */
package com.selvomex.readyapp.ui.synchronization;

import android.os.Parcel;
import android.os.Parcelable;

import com.selvomex.readyapp.server.dto.GroupData;
import com.selvomex.readyapp.server.dto.GroupsData;

import java.util.ArrayList;
import java.util.List;

class GroupsParcelable implements Parcelable{

    /**
     * Android looks up this static CREATOR to rebuild instances; createFromParcel delegates to the
     * private Parcel constructor.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public GroupsParcelable createFromParcel(Parcel parcel) {
            return new GroupsParcelable(parcel);
        }
        @Override
        public GroupsParcelable[] newArray(int i) {
            return new GroupsParcelable[i];
        }
    };

    public int syncVersion;
    public int totalCount;
    List<GroupItem> groups;

    /**
     * Only the list is filled, so syncVersion and totalCount stay 0. A null argument throws
     * NullPointerException in the for-each loop.
     */
    public static GroupsParcelable fromGroupsData(List<GroupData> groups) {
        GroupsParcelable groupsParcelable = new GroupsParcelable();
        groupsParcelable.groups = new ArrayList<>();

        for (GroupData groupData : groups) {
            GroupItem groupItem = new GroupItem();
            groupItem.name = groupData.name;
            groupItem.uri = groupData.uri;
            groupItem.size = groupData.size;
            groupItem.updateSeqNo = groupData.updateSeqNo;

            groupsParcelable.groups.add(groupItem);
        }

        return groupsParcelable;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        // The write order syncVersion, totalCount, groups must match the read order in the Parcel
        // constructor, or fields receive each other's values.
        dest.writeInt(syncVersion);
        dest.writeInt(totalCount);
        dest.writeList(groups);
    }

    GroupsParcelable(){
    }

    private GroupsParcelable(Parcel in){
        this.syncVersion = in.readInt();
        this.totalCount = in.readInt();
        // The list is created first because readList appends into the list it is given.
        this.groups = new ArrayList<>();
        in.readList(this.groups, GroupItem.class.getClassLoader());
    }

    public static GroupsData toGroupsData(GroupsParcelable groupsParcelable) {
        GroupsData groupsData = new GroupsData();
        groupsData.groups = new ArrayList<>();

        List<GroupItem> groupItems = groupsParcelable.groups;
        // groups is null on an instance built with the no-argument constructor and never filled;
        // that case yields a GroupsData with an empty list.
        if (null != groupItems) {
            for (GroupItem groupItem : groupItems) {
                GroupData group = new GroupData();
                group.name = groupItem.name;
                group.uri = groupItem.uri;
                group.size = groupItem.size;
                group.updateSeqNo = groupItem.updateSeqNo;

                groupsData.groups.add(group);
            }
        }

        return groupsData;
    }
}
