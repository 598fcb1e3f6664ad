package com.selvomex.readyapp.server.dto;

import com.selvomex.readyapp.mapper.ServerApi;

import f.a.c.y.c_2;

import java.util.List;

public class InfrastructuresUpdateData implements ServerApi.SyncIdHolder {

  @c_2("Infrastructures")
  public List<InfrastructureUpdateData> infrastructures;

  @Override
  public String getSyncId() {
    // Always empty, so this wrapper supplies no sync id.
    return "";
  }

}
