package com.selvomex.readyapp.server.dto;

import f.a.c.y.c_2;

/**
 * The read time stays a string; this class does no parsing.
 */
public class DeviceInventoryData {

  @c_2("Address")
  public int address;

  @c_2("Value")
  public String value;

  @c_2("ReadTimeUtc")
  public String readTimeUtc;

}
