package com.selvomex.readyapp.server.dto;

import f.a.c.y.c_2;

/**
 * One change entry whose whole payload stays a single string in data.
 */
public class ChangeData {

  @c_2("Data")
  public String data;

}
