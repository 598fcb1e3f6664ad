package com.selvomex.readyapp.server.dto;

import f.a.c.y.c_2;

/**
 * Keeps separate highest sequence numbers for creates and updates and for deletes.
 */
public class DeltaSyncStatusData {

  @c_2("MaxCreateUpdateSeqNo")
  public long maxCreateUpdateSeqNo;

  @c_2("MaxDeleteUpdateSeqNo")
  public long maxDeleteUpdateSeqId;

}
