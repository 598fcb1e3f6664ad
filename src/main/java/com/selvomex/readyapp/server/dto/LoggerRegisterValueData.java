package com.selvomex.readyapp.server.dto;

import f.a.c.y.c_2;

public class LoggerRegisterValueData {

  @c_2("Meter")
  public String meterUri;

  @c_2("LoggerType")
  public String loggerType;

  @c_2("LogId")
  public long logId;

  @c_2("ObisCode")
  public String obisCode;

  @c_2("Unit")
  public String unit;

  /**
   * value is a raw long; scale is stored beside it and not applied anywhere in this class.
   */
  @c_2("Scale")
  public int scale;

  @c_2("Value")
  public long value;

  @c_2("ReadTimeNormal")
  public String readTimeNormal;

  @c_2("IsDelta")
  public boolean isDelta;

}
