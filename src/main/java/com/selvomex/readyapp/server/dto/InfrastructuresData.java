/*
 * Delta sync page of infrastructure devices; getItems returns the "Infrastructures" list and
 * getMaxUpdateSeqNo the highest sequence number, 0 when absent.
 */
package com.selvomex.readyapp.server.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class InfrastructuresData extends DeltaSyncResult<InfrastructureData> {

  @SerializedName("MaxUpdateSeqNo")
  public long maxUpdateSeqNo;

  @SerializedName("Infrastructures")
  public List<InfrastructureData> infrastructures;

  @Override public List<InfrastructureData> getItems() {
    return infrastructures;
  }

  @Override public long getMaxUpdateSeqNo() {
    return maxUpdateSeqNo;
  }

}
