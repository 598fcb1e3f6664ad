/*
 * Gson model for one inventory value: an integer address, a string value and its UTC read time as
 * text.
 */
package com.selvomex.readyapp.server.dto;

import com.google.gson.annotations.SerializedName;

public class DeviceInventoryData {

  @SerializedName("Address")
  public int address;

  @SerializedName("Value")
  public String value;

  @SerializedName("ReadTimeUtc")
  public String readTimeUtc;

}
