/*
 * Image body with image and file type strings; syncId is transient, so Gson skips it and only
 * getSyncId exposes it.
 */
package com.selvomex.readyapp.server.dto;

import com.selvomex.readyapp.mapper.ServerApi;

import com.google.gson.annotations.SerializedName;

public class ImageFileData implements ServerApi.SyncIdHolder {

  @SerializedName("Image")
  public String image;

  @SerializedName("FileType")
  public String fileType;

  public transient String syncId;

  @Override public String getSyncId() {
    return syncId;
  }
}
