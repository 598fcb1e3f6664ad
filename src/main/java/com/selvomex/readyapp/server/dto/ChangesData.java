package com.selvomex.readyapp.server.dto;

import com.selvomex.readyapp.mapper.ServerApi;

import f.a.c.y.c_2;

import java.util.List;

public class ChangesData implements ServerApi.SyncIdHolder {

  @c_2("Changes")
  public List<ChangeData> changes;

  @Override
  public String getSyncId() {
    // Always empty, so this wrapper carries no sync id of its own.
    return "";
  }

}
