/*
 * Delta sync page of groups; besides the items and the highest sequence number, it carries a
 * measure point count that DeltaSyncResult does not expose.
 */
package com.selvomex.readyapp.server.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GroupsData extends DeltaSyncResult<GroupData> {

  @SerializedName("MaxUpdateSeqNo")
  public long maxUpdateSeqNo;

  @SerializedName("Groups")
  public List<GroupData> groups;

  @SerializedName("MeasurePointsCount")
  public long measurePointsCount;

  @Override public List<GroupData> getItems() {
    return groups;
  }

  @Override public long getMaxUpdateSeqNo() {
    return maxUpdateSeqNo;
  }

}
