package com.selvomex.readyapp.server.dto;

import com.selvomex.readyapp.mapper.ServerApi;

import f.a.c.y.c_2;

public class ImageFileData implements ServerApi.SyncIdHolder {

  @c_2("Image")
  public String image;

  @c_2("FileType")
  public String fileType;

  /**
   * Marked transient, unlike the annotated fields. Code must set it, because getSyncId returns it
   * as it is.
   */
  public transient String syncId;

  @Override public String getSyncId() {
    return syncId;
  }
}
