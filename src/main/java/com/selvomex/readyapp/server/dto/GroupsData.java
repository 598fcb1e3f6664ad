package com.selvomex.readyapp.server.dto;

import f.a.c.y.c_2;

import java.util.List;

public class GroupsData extends DeltaSyncResult<GroupData> {

  @c_2("MaxUpdateSeqNo")
  public long maxUpdateSeqNo;

  @c_2("Groups")
  public List<GroupData> groups;

  /**
   * This extra count is not part of DeltaSyncResult, so only code holding a GroupsData sees it.
   */
  @c_2("MeasurePointsCount")
  public long measurePointsCount;

  @Override public List<GroupData> getItems() {
    return groups;
  }

  @Override public long getMaxUpdateSeqNo() {
    return maxUpdateSeqNo;
  }

}
