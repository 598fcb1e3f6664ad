/*
 * Gson model for an error body; the "Message" text is read through getMessage.
 */
package com.selvomex.readyapp.server.dto;

import com.google.gson.annotations.SerializedName;

public class ErrorMessageData {

  @SerializedName("Message")
  protected String message;

  public String getMessage() {
    return message;
  }

}
