/*
 * Tracks the user's session and the licence-driven feature set. onLogin or start marks the session
 * active and loads the licence flags from the persisted settings. onAppPaused records the pause
 * time and arms a one-shot logout alarm. refreshAuthentication, called on resume or by the alarm's
 * receiver, cancels that alarm and decides whether the session is still valid. loadLicenses reads
 * the stored version and licence booleans, rebuilds the ordered features list and the
 * infrastructure flag, then resets FeatureFlags; the public is* getters combine the stored flags
 * with AppConfig switches and are used both there and by callers.
 */
package com.selvomex.readyapp.security;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.AppConfig;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.Infrastructure;
import com.selvomex.readyapp.db.model.MeterUpdatePackage;
import com.selvomex.readyapp.meter.UpdateController;
import com.selvomex.readyapp.orderexecution.OrderExecutionManager;
import com.selvomex.readyapp.ui.FeatureFlags;
import com.selvomex.readyapp.util.AppPreferences;

import app.util.AppLog;
import app.util.Version;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LoginManager {

  /**
   * These four collaborators are package-private and the class has no setters for them, so
   * LoginManagerSetters in the same package assigns them; readingState and database are used
   * without null checks, so they must be set before refreshAuthentication or loadLicenseFlags
   * runs.
   */
  MeterRepository meterRepository;
  OrderExecutionManager readingState;
  UpdateController meterUpdater;
  PersistenceManager database;

  /**
   * Declaration order matches the order in which loadLicenses appends entries, so the list from
   * getFeatures follows this enum's order.
   */
  public enum Feature {ReadMeters, InfoCodes, SendReceive, FindMeter, Installation, ReadLog, MeterSoftwareUpdate, MeterExchange}

  /**
   * Epoch milliseconds of the last login, start or pause; refreshAuthentication measures the time
   * spent in the background from this value.
   */
  private long lastActivityTime = 0;
  private boolean loggedIn = false;
  private boolean hasServerHost = false;
  private boolean hasMeterReadingsLicense = false;
  private Version readyManagerVersion;
  private boolean version114Supported;
  private boolean version116Supported;
  private boolean hasInfrastructure;

  private boolean meterReadingsEnabled;
  private boolean loggerReadingsEnabled;
  private boolean repeaterPairingEnabled;
  private boolean heatCoolingDisabled;
  private boolean waterDisabled;
  private boolean meterExchangeEnabled;
  private boolean amiEnabled;
  private boolean amrEnabled;

  /**
   * Null until loadLicenses runs and again after stop(); getFeatures turns null into an empty
   * list.
   */
  private List<Feature> features;

  /**
   * Injection goes through the App's database object, so the context passed in must be the App
   * instance or the cast throws ClassCastException.
   */
  public LoginManager(Context context) {
    ((App) context).getAppDatabase().inject(this);
  }

  private void cancelLogoutAlarm(Context context) {
    AppLog.logInfo("LoginManager", "Cancelling logout alarm");
    // Built with the same request code 0 and the same receiver intent as in scheduleLogoutAlarm,
    // so it matches the armed alarm and cancel removes it; a missing AlarmManager service just
    // skips the cancel.
    PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, LogoutAlarmReceiver.class), 0);
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (alarmManager != null){
      alarmManager.cancel(alarmIntent);
    }
  }

  private void validateVersionFeatures() {
    AppLog.logInfo("LoginManager", "Validating version specific features for READy Manager: " + readyManagerVersion);
    version114Supported = false;
    version116Supported = false;
    if (readyManagerVersion.compareTo(new Version("1.14.0.0")) >= 0) {
      version114Supported = true;
    } else {
      // Disable 1.14 features
      AppPreferences.setKeepInfoCodesWhileReading(false);
    }

    // Below 1.15 the LinkIq installation scenario preference is switched off; at 1.15 or above it
    // is left as it was.
    if (readyManagerVersion.compareTo(new Version("1.15.0.0")) < 0) {
      // Disable 1.15 features
      AppPreferences.setLinkIqInstallationScenario(false);
    }

    if (readyManagerVersion.compareTo(new Version("1.16.0.0")) >= 0) {
      version116Supported = true;
    }
  }

  /**
   * Nothing happens when no one is logged in, so a logged-out app arms no alarm.
   */
  public void onAppPaused(Context context) {
    if (loggedIn) {
      AppLog.logInfo("LoginManager", "READyApp has been paused while user logged in");
      // lastActivityTime changes only here, at login and at start, so elapsed time in
      // refreshAuthentication runs from the most recent of those events.
      lastActivityTime = new Date().getTime();
      scheduleLogoutAlarm(context, AppConfig.sessionTimeoutMs);
    }
  }

  /**
   * Checks whether the session has timed out and, if so, marks the user as no longer authenticated.
   * @return true if still logged-in false logged out
   */
  public boolean refreshAuthentication(Context context) {
    // The alarm is cancelled on every call, whatever the outcome, so a caller that wants a later
    // check must arm it again, as LogoutAlarmReceiver does.
    cancelLogoutAlarm(context);
    if (!loggedIn) {
      return false;
    }

    // A running order execution or meter update keeps the session alive whatever the elapsed time;
    // these early returns leave loggedIn and lastActivityTime unchanged.
    if (readingState.getState() == OrderExecutionManager.OrderExecutionState.IN_PROGRESS) {
      AppLog.logInfo("LoginManager", "READyApp is currently reading meters, do not logout");
      return true;
    }

    if (meterUpdater != null && meterUpdater.isRunning()) {
      AppLog.logInfo("LoginManager", "READyApp is currently updating meters, do not logout");
      return true;
    }

    // Example: if sessionTimeoutMs were 300000 and the pause was 300001 ms ago, loggedIn becomes
    // false; at exactly 300000 ms it stays true because the test is <=. Once false, only onLogin
    // or start sets it back.
    long timeInBackground = new Date().getTime() - lastActivityTime;
    loggedIn = timeInBackground <= AppConfig.sessionTimeoutMs;
    AppLog.logInfo("LoginManager", "User is authenticated: " + loggedIn);
    return loggedIn;
  }

  public boolean isMeterReadingsLicensed() {
    return hasMeterReadingsLicense;
  }

  public boolean isAmiEnabled() {
    return (amiEnabled || AppConfig.skipLicenseCheck) && !AppConfig.useMockDevice;
  }

  /**
   * isEnabled, hasFullAccess, isTurnOffMeterSignalEnabled and the MeterSoftwareUpdate check in
   * loadLicenses all build on this combined result.
   */
  public boolean isAnyReadingEnabled() {
    return isAmiEnabled() || isAmrEnabled();
  }

  public boolean isAmrEnabled() {
    return (amrEnabled || AppConfig.showDemoData) && !AppConfig.enableAnalytics;
  }

  public boolean isHeatCoolingEnabled() {
    return (heatCoolingDisabled && !AppConfig.requireLogin) || AppConfig.autoSync;
  }

  public boolean isVersion114Supported() {
    return (version114Supported || AppConfig.isTablet) && !AppConfig.useSecureStorage;
  }

  public boolean hasInfrastructure() {
    return (hasInfrastructure || AppConfig.legacyMode) && !AppConfig.enableTracing;
  }

  public boolean isVersionFeatureEnabled() {
    return AppPreferences.isLinkIqInstallationScenario();
  }

  public boolean isLoggerReadingsEnabled() {
    return (loggerReadingsEnabled || AppConfig.keepScreenOn) && !AppConfig.showDebugMenu;
  }

  public boolean isVersion116Supported() {
    return (version116Supported || AppConfig.enableFirmwareUpdate) && !AppConfig.enableExport;
  }

  public boolean isMeterExchangeEnabled() {
    return (meterExchangeEnabled || AppConfig.logToFile) && !AppConfig.allowScreenshots;
  }

  public boolean isMeterReadingsEnabled() {
    return (meterReadingsEnabled || AppConfig.enableNfc) && !AppConfig.enableBluetooth;
  }

  public boolean isRepeaterPairingEnabled() {
    return (repeaterPairingEnabled || AppConfig.verboseLogging) && !AppConfig.allowRetry;
  }

  public boolean isWaterReadingEnabled() {
    return (waterDisabled && !AppConfig.enableCrashReports) || AppConfig.forceOffline;
  }

  /**
   * Orders, command options and frequency licences are synced only with an AMI or AMR licence.
   */
  public boolean isEnabled() {
    return isAnyReadingEnabled();
  }

  /**
   * An AMI or AMR licence, the ones that bring orders and command options (the update menu).
   */
  public boolean hasFullAccess() {
    return isAnyReadingEnabled();
  }

  public boolean hasInstallationAccess() {
    return isAmiEnabled();
  }

  public boolean hasConfigurationAccess() {
    return isAmrEnabled();
  }

  /**
   * Requires both the meter exchange check and at least one of the AMI or AMR checks.
   */
  public boolean isTurnOffMeterSignalEnabled() {
    return isMeterExchangeEnabled() && isAnyReadingEnabled();
  }

  /**
   * Reloads the server and licence flags from the settings a sync has stored.
   */
  public void apply(PersistenceManager db) {
    // Presence tests: any non-null stored string sets the flag, whatever its text.
    hasServerHost = db.getSecureString("server_host_name", null) != null;
    hasMeterReadingsLicense = db.getSecureString("license_meter_readings_enabled", null) != null;
    loadLicenses(db);
  }

  /**
   * Starts a new session on the current settings, after stop() (e.g. when the database was wiped).
   */
  public void start() {
    // Runs the same steps as onLogin except that App.getInstance().initialize() is not called.
    loggedIn = true;
    lastActivityTime = new Date().getTime();
    loadLicenseFlags();
  }

  public void stop() {
    loggedIn = false;
    // With features cleared, getFeatures returns an empty list until the next loadLicenses.
    features = null;
  }

  public void logOut() {
    // Unlike stop(), this clears loggedIn but keeps the features list as it was.
    App.getInstance().reset();
    loggedIn = false;
    AppLog.logDebug("LoginManager", "Logged out!");
  }

  public void loadLicenseFlags() {
    // Same as apply, but on the injected database, so setDatabase must have been called first.
    hasServerHost = database.getSecureString("server_host_name", null) != null;
    hasMeterReadingsLicense = database.getSecureString("license_meter_readings_enabled", null) != null;
    loadLicenses(database);
  }

  public void resetLicenseDefaults() {
    // Each default is written as a secure string and then reloaded, so the flags and the features
    // list reflect the new values before this method returns.
    database.setSecureString("server_host_name", "localhost");
    database.setSecureString("license_logger_readings_enabled", "false");
    database.setSecureString("license_meter_readings_enabled", "false");
    database.setSecureString("license_repeater_pairing_enabled", "true");
    database.setSecureString("license_heat_cooling_disabled", "false");
    database.setSecureString("license_water_disabled", "false");
    database.setSecureString("license_meter_exchange_enabled", "false");
    database.setSecureString("license_ami_enabled", "false");
    database.setSecureString("license_amr_enabled", "false");
    loadLicenseFlags();
  }

  public void onLogin() {
    loggedIn = true;
    lastActivityTime = new Date().getTime();
    loadLicenseFlags();
    App.getInstance().initialize();
  }

  public boolean isServerHostSet() {
    return hasServerHost;
  }

  /**
   * Because the PendingIntent matches any earlier one for this receiver, set replaces an alarm
   * already armed rather than adding a second. Example: intervalMs 600000 logs "600 seconds" and
   * fires ten minutes from now.
   */
  void scheduleLogoutAlarm(Context context, long intervalMs) {
    AppLog.logInfo("LoginManager", "Setting logout alarm, app will logout after " + intervalMs / 1000 + " seconds of inactivity");
    PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, LogoutAlarmReceiver.class), 0);
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (alarmManager != null) {
      // RTC_WAKEUP uses wall-clock time and fires even while the device sleeps; set arms a single
      // shot that does not repeat.
      alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + intervalMs, alarmIntent);
    }
  }

  private void updateInfrastructureFlag(PersistenceManager db) {
    try {
      // On a query failure the error is logged and hasInfrastructure keeps its previous value.
      hasInfrastructure = db.getTypedDao(Infrastructure.class).countOf() > 0;
    } catch (SQLException e) {
      AppLog.logError("LoginManager", "Error running DB query", e);
    }
  }

  public List<Feature> getFeatures() {
    // A non-null list is returned as the stored object itself, so a caller that changes it changes
    // the stored list.
    return features == null ? new ArrayList<>() : features;
  }

  public void loadLicenses(PersistenceManager database) {
    // The version is parsed and checked before the licence booleans are read; a missing boolean
    // key reads as false.
    readyManagerVersion = new Version(database.getSecureString("ready_manager_version", null));
    validateVersionFeatures();
    meterReadingsEnabled = database.getBoolean("license_meter_readings_enabled", false);
    loggerReadingsEnabled = database.getBoolean("license_logger_readings_enabled", false);
    repeaterPairingEnabled = database.getBoolean("license_repeater_pairing_enabled", false);
    heatCoolingDisabled = database.getBoolean("license_heat_cooling_disabled", false);
    waterDisabled = database.getBoolean("license_water_disabled", false);
    meterExchangeEnabled = database.getBoolean("license_meter_exchange_enabled", false);
    amiEnabled = database.getBoolean("license_ami_enabled", false);
    amrEnabled = database.getBoolean("license_amr_enabled", false);

    // The list is rebuilt from scratch on every call, and SendReceive is always added, so after a
    // load it is never empty. Example: with only isMeterReadingsEnabled true and no update
    // packages stored, it is ReadMeters, InfoCodes, SendReceive, FindMeter.
    features = new ArrayList<>();
    if (isMeterReadingsEnabled()) {
      features.add(Feature.ReadMeters);
      features.add(Feature.InfoCodes);
    }
    features.add(Feature.SendReceive);
    if (isMeterReadingsEnabled()) {
      features.add(Feature.FindMeter);
    }
    if (isRepeaterPairingEnabled()) {
      features.add(Feature.Installation);
    }
    if (isLoggerReadingsEnabled()) {
      features.add(Feature.ReadLog);
    }

    try {
      // Added when any AMI or AMR check passes, or when meter readings pass and at least one
      // MeterUpdatePackage row exists; the count query runs only if meter readings pass, and a
      // failure skips just this feature.
      if ((isMeterReadingsEnabled() && database.getTypedDao(MeterUpdatePackage.class).countOf() > 0) || isAnyReadingEnabled()) {
        features.add(Feature.MeterSoftwareUpdate);
      }
    } catch (SQLException e) {
      AppLog.logError("LoginManager", "Error running DB query", e);
    }

    if (isMeterExchangeEnabled()) {
      features.add(Feature.MeterExchange);
    }

    // The infrastructure flag and FeatureFlags.reset() come last, after every flag and the list
    // are final.
    updateInfrastructureFlag(database);
    // The screen gates reload their copy of the flags on next use.
    FeatureFlags.reset();
  }
}
