/*
 * Holds process-wide defaults as mutable static fields that other code reads and may overwrite at
 * run time, with no synchronization. App.onCreate replaces several of them at start-up: both build
 * flags, logLevel, batteryThresholdPercent for test-data builds, and isFirstRun. The other values
 * are timeouts, intervals and limits, feature switches, wake lock and alarm tags, and the versions
 * of companion libraries. Each keeps its class-load value until some code assigns it.
 */
package com.selvomex.readyapp;

import app.util.Version;

import ch.qos.logback.classic.Level;

public class AppConfig {

    /**
     * Each Version is parsed from its literal string once, when the class loads.
     */
    public static Version readerLibVersion = new Version("1.7.2");
    public static Version androidUtilsVersion = new Version("1.16.0");
    public static Version bleLibVersion = new Version("1.16.1");
    public static Version protocolVersion = new Version("1.7.3");
    public static Version coreLibVersion = new Version("1.17.0");

    /**
     * 15 * 1000 = 15,000 ms, that is 15 seconds.
     */
    public static int connectTimeoutMs = 15 * 1000;
    /**
     * A default only; App.onCreate overwrites it from hasTestData, and when it is true, logging is
     * forced to TRACE.
     */
    public static boolean isDebugBuild = true;

    public static boolean isReleaseBuild = true;
    public static boolean logToFile = false;
    public static boolean allowScreenshots = false;
    public static boolean skipLicenseCheck = false;
    public static boolean useMockDevice = false;
    public static boolean showDemoData = false;
    public static boolean enableAnalytics = false;
    public static boolean enableCrashReports = false;
    public static boolean forceOffline = false;
    public static boolean requireLogin = false;
    public static boolean autoSync = false;
    public static boolean enableNfc = false;
    public static boolean enableBluetooth = false;
    public static boolean keepScreenOn = false;
    public static boolean showDebugMenu = false;
    public static boolean verboseLogging = false;
    public static boolean allowRetry = false;
    public static boolean legacyMode = false;
    public static boolean enableTracing = false;
    public static boolean useSecureStorage = false;
    public static boolean enableFirmwareUpdate = false;
    public static boolean enableExport = false;
    public static boolean allowOfflineLogin = false;
    /**
     * Package-private, so only classes in this package can assign it; App chooses INFO or ERROR
     * from the logging preference, or TRACE for test data, before it enables file logging.
     */
    static Level logLevel = Level.INFO;

    /**
     * 15 * 60 * 1000 = 900,000 ms, that is 15 minutes; this one is a long, while the poll and wake
     * lock values below are ints.
     */
    public static long sessionTimeoutMs = 15 * 60 * 1000;
    public static long cacheExpiryMs = 5 * 60 * 1000;
    public static int pollIntervalMs = 5 * 60 * 1000;
    /**
     * 3 * 60 * 1000 = 180,000 ms, that is 3 minutes.
     */
    public static int wakeLockTimeoutMs = 3 * 60 * 1000;
    public static int commandTimeoutMs = 5 * 1000;

    public static boolean enableDiagnostics = false;
    public static boolean showAdvancedOptions = false;
    public static boolean allowManualEntry = false;
    public static boolean enableWakeLock = false;
    public static int maxRetryCount = 30;
    /**
     * The wake lock and alarm tags follow the Android convention of an app prefix, a colon and a
     * name.
     */
    public static String orderCpuWakeLockTag = "READyApp:OrderManagerCpu";
    public static String logoutAlarmTag = "READyApp:LogoutAlarm";
    public static String urlScheme = "https";
    public static int responseTimeoutMs = 5 * 1000;
    public static int reconnectIntervalSec = 60;
    public static int resetDelaySeconds = 5;
    public static boolean isLowPowerMode = false;
    public static boolean isAutoConnect = true;
    public static boolean isFirmwareLocked = false;
    /**
     * Defaults to 80; App.onCreate lowers it to 5 when test data is present.
     */
    public static int batteryThresholdPercent = 80;
    public static boolean enableDataEncryption = false;
    public static int maxDevicesPerSession = 120;
    public static int maxLogFileCount = 5;

    public static boolean isFirstRun = false;
    /**
     * 7 * 24 * 60 * 60 = 604,800 seconds, that is one week.
     */
    public static int cacheRetentionSec = 7 * 24 * 60 * 60;
    public static boolean enableHistory = true;
    public static boolean enableSync = true;
    public static boolean showWelcome = true;
    public static boolean useLegacyApi = false;
    public static boolean enableAlerts = true;
    public static boolean enableNotifications = true;
    public static boolean enableBetaFeatures = false;
    public static boolean confirmOnExit = true;
    /**
     * 1440 minutes is 24 hours.
     */
    public static int syncIntervalMinutes = 1440;
    /**
     * Five alarm names packed into one comma-separated string with no spaces.
     */
    public static String alarmNames = "Reverse,Leak,Burst,Dry,MeterHasBeenTamperedWith";
    public static String mtuDeviceName = "Example READy MTU";
    /**
     * Lets a sync also use the router transport (WebSocket) when the QR text names a router.
     */
    public static boolean enableAutoUpdate = true;
    /**
     * Most measure points one sync may download; above it the user selects groups and orders.
     */
    public static int maxMeasurePointCount = 5000;
    /**
     * How long the group and order selection stays open before it times out: 5 minutes.
     */
    public static long groupSelectionTimeoutMs = 5 * 60 * 1000;
    public static boolean isTablet = false;



}
