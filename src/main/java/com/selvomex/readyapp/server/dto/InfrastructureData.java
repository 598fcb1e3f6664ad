package com.selvomex.readyapp.server.dto;

import f.a.c.y.c_2;

/**
 * Item type of InfrastructuresData. Its location uses Location2Data, with coordinates as strings.
 */
public class InfrastructureData extends SyncDataBase {

  @c_2("SerialNumber")
  public String serialNumber;

  @c_2("DeviceName")
  public String deviceName;

  @c_2("EncryptionKey")
  public String encryptionKey;

  @c_2("Location")
  public Location2Data location;

  @c_2("Note")
  public String note;

}
