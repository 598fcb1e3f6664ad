/*
 * Gson model for one change entry; its string payload maps to the key "Data".
 */
package com.selvomex.readyapp.server.dto;

import com.google.gson.annotations.SerializedName;

public class ChangeData {

  @SerializedName("Data")
  public String data;

}
