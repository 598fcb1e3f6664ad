/*
 * One infrastructure device from delta sync: serial number, device name, encryption key, a nested
 * Location2Data and a note, all with explicit JSON keys.
 */
package com.selvomex.readyapp.server.dto;

import com.google.gson.annotations.SerializedName;

public class InfrastructureData extends SyncDataBase {

  @SerializedName("SerialNumber")
  public String serialNumber;

  @SerializedName("DeviceName")
  public String deviceName;

  @SerializedName("EncryptionKey")
  public String encryptionKey;

  @SerializedName("Location")
  public Location2Data location;

  @SerializedName("Note")
  public String note;

}
