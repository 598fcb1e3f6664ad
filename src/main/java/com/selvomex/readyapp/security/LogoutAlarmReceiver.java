/*
 * Handles the logout alarm broadcast: under a partial wake lock it asks LoginManager whether the
 * session is still valid, logs out if not, and otherwise re-arms the alarm when EnabledState
 * reports false.
 */
package com.selvomex.readyapp.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.AppConfig;
import com.selvomex.readyapp.util.EnabledState;

import app.util.AppLog;

public class LogoutAlarmReceiver extends BroadcastReceiver {

  LoginManager loginManager;

  @Override public void onReceive(Context context, Intent intent) {
    ((App) context.getApplicationContext()).getAppDatabase().inject(this);
    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, AppConfig.logoutAlarmTag);
    try {
      wakeLock.acquire();
      // refreshAuthentication has already cancelled the alarm, so the rescheduling below is the
      // only source of a further check, and it uses cacheExpiryMs rather than the session timeout.
      if (!loginManager.refreshAuthentication(context)) {
        AppLog.logInfo("LogoutAlarmReceiver", "Alarm received and user will now be logged out...");
        loginManager.logOut();
      } else {
        AppLog.logInfo("LogoutAlarmReceiver", "Alarm received but activity has been registered or reading is in progress - will not log out...");
        if (!EnabledState.isEnabled()) {
          AppLog.logInfo("LogoutAlarmReceiver", "Reinitializing alarm because app is not visible");
          loginManager.scheduleLogoutAlarm(context, AppConfig.cacheExpiryMs);
        }
      }
    } catch (Exception e) {
      AppLog.logError("LogoutAlarmReceiver", "Error occurred while trying to log out using AlarmManager",e);
    } finally {
      // Released in finally so that an exception from the check or the logout does not leave the
      // CPU held awake.
      wakeLock.release();
    }
  }

}
