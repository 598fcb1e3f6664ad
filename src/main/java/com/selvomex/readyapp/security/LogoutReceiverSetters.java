/*
 * Assigns LogoutAlarmReceiver's package-private loginManager field from a static helper.
 */
package com.selvomex.readyapp.security;

public final class LogoutReceiverSetters {

  public static void setLoginManager(LogoutAlarmReceiver instance, LoginManager loginManager) {
    instance.loginManager = loginManager;
  }
}
