/*
 * Gson model for sync status: the highest sequence numbers reached by creates or updates and by
 * deletes.
 */
package com.selvomex.readyapp.server.dto;

import com.google.gson.annotations.SerializedName;

public class DeltaSyncStatusData {

  @SerializedName("MaxCreateUpdateSeqNo")
  public long maxCreateUpdateSeqNo;

  @SerializedName("MaxDeleteUpdateSeqNo")
  public long maxDeleteUpdateSeqId;

}
