/*
 * Delta sync page of gateways; getItems returns the "Gateways" list, which Gson leaves null rather
 * than empty when the key is missing.
 */
package com.selvomex.readyapp.server.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GatewaysData extends DeltaSyncResult<GatewayData> {

  @SerializedName("Gateways")
  public List<GatewayData> gateways;

  @SerializedName("MaxUpdateSeqNo")
  public long maxUpdateSeqNo;

  @Override public List<GatewayData> getItems() {
    return gateways;
  }

  @Override public long getMaxUpdateSeqNo() {
    return maxUpdateSeqNo;
  }

}
