package com.selvomex.readyapp.server.dto;

import f.a.c.y.c_2;

/**
 * The license text is kept as a string next to its integer version.
 */
public class FrequencyLicenseData extends SyncDataBase {

  @c_2("Version")
  public int version;

  @c_2("License")
  public String license;

}
