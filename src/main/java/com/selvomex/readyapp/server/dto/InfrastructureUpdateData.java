package com.selvomex.readyapp.server.dto;

import f.a.c.y.c_2;

/**
 * Carries only the serial number, note and location of an infrastructure item.
 */
public class InfrastructureUpdateData {

  @c_2("SerialNumber")
  public String serialNumber;

  @c_2("Note")
  public String note;

  @c_2("Location")
  public Location2Data location;

}
