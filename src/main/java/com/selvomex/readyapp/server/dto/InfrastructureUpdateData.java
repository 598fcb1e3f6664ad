/*
 * Infrastructure update entry: a serial number with a note and a nested Location2Data.
 */
package com.selvomex.readyapp.server.dto;

import com.google.gson.annotations.SerializedName;

public class InfrastructureUpdateData {

  @SerializedName("SerialNumber")
  public String serialNumber;

  @SerializedName("Note")
  public String note;

  @SerializedName("Location")
  public Location2Data location;

}
