/*
 * One logger register value: the "Meter" key fills meterUri, and the reading is a long value with
 * an integer scale, a unit, an OBIS code, a read time string and a delta flag.
 */
package com.selvomex.readyapp.server.dto;

import com.google.gson.annotations.SerializedName;

public class LoggerRegisterValueData {

  @SerializedName("Meter")
  public String meterUri;

  @SerializedName("LoggerType")
  public String loggerType;

  @SerializedName("LogId")
  public long logId;

  @SerializedName("ObisCode")
  public String obisCode;

  @SerializedName("Unit")
  public String unit;

  @SerializedName("Scale")
  public int scale;

  @SerializedName("Value")
  public long value;

  @SerializedName("ReadTimeNormal")
  public String readTimeNormal;

  @SerializedName("IsDelta")
  public boolean isDelta;

}
