/*
 * Body wrapping a list of InfrastructureUpdateData under "Infrastructures"; like ChangesData, its
 * sync id is always the empty string.
 */
package com.selvomex.readyapp.server.dto;

import com.selvomex.readyapp.mapper.ServerApi;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class InfrastructuresUpdateData implements ServerApi.SyncIdHolder {

  @SerializedName("Infrastructures")
  public List<InfrastructureUpdateData> infrastructures;

  @Override
  public String getSyncId() {
    return "";
  }

}
