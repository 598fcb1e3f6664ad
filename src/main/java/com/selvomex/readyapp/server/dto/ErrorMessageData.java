package com.selvomex.readyapp.server.dto;

import f.a.c.y.c_2;

public class ErrorMessageData {

  /**
   * Protected so subclasses can set it; others read it through getMessage.
   */
  @c_2("Message")
  protected String message;

  public String getMessage() {
    return message;
  }

}
