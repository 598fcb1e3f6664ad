package com.selvomex.readyapp.server.dto;

import f.a.c.y.c_2;

import java.util.List;

public class InfrastructuresData extends DeltaSyncResult<InfrastructureData> {

  @c_2("MaxUpdateSeqNo")
  public long maxUpdateSeqNo;

  @c_2("Infrastructures")
  public List<InfrastructureData> infrastructures;

  /**
   * Returns the field itself, so null when unset, and changes to it show through.
   */
  @Override public List<InfrastructureData> getItems() {
    return infrastructures;
  }

  @Override public long getMaxUpdateSeqNo() {
    return maxUpdateSeqNo;
  }

}
