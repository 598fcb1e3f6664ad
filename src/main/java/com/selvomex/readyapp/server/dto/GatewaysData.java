package com.selvomex.readyapp.server.dto;

import f.a.c.y.c_2;

import java.util.List;

public class GatewaysData extends DeltaSyncResult<GatewayData> {

  @c_2("Gateways")
  public List<GatewayData> gateways;

  @c_2("MaxUpdateSeqNo")
  public long maxUpdateSeqNo;

  /**
   * Returns the field itself, so null when unset.
   */
  @Override public List<GatewayData> getItems() {
    return gateways;
  }

  @Override public long getMaxUpdateSeqNo() {
    return maxUpdateSeqNo;
  }

}
