/*
 * One frequency licence from delta sync: an integer version and the licence as a string.
 */
package com.selvomex.readyapp.server.dto;

import com.google.gson.annotations.SerializedName;

public class FrequencyLicenseData extends SyncDataBase {

  @SerializedName("Version")
  public int version;

  @SerializedName("License")
  public String license;

}
