/*
 * Gson model wrapping a list of ChangeData under the key "Changes"; its sync id is always the
 * empty string.
 */
package com.selvomex.readyapp.server.dto;

import com.selvomex.readyapp.mapper.ServerApi;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChangesData implements ServerApi.SyncIdHolder {

  @SerializedName("Changes")
  public List<ChangeData> changes;

  @Override
  public String getSyncId() {
    return "";
  }

}
