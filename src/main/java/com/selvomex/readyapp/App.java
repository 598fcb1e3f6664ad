/*
 * Sets up the application process and controls the lifetime of its long-lived managers. onCreate
 * registers BouncyCastle as the first security provider, writes logging settings into AppConfig,
 * turns on file logging and the crash handler, then builds the dependency component and passes
 * this instance to its inject call. initialize() and reset() are a pair guarded by the static
 * initialized flag: initialize loads or starts each manager and sets the flag last, and reset does
 * nothing until the flag is set, then stops the managers and clears it. Each manager field these
 * two methods use must be non-null before they run, whether it is assigned through injection or
 * through AppFieldSetter.
 */
package com.selvomex.readyapp;

import android.app.ActivityManager;
import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.devices.NetworkManager;
import com.selvomex.readyapp.n.AppInjector;
import com.selvomex.readyapp.n.DaggerAppComponent;
import com.selvomex.readyapp.di.module.ApplicationModule;
import com.selvomex.readyapp.logger2.LoggerManager2;
import com.selvomex.readyapp.orderexecution.FormatSignatureManager;
import com.selvomex.readyapp.orderexecution.OrderExecutionManager;
import com.selvomex.readyapp.security.LoginManager;
import com.selvomex.readyapp.util.AndroidUtils;
import com.selvomex.readyapp.util.AppPreferences;
import com.selvomex.readyapp.util.SoundManager;
import com.selvomex.readyapp.analytics.AnalyticsManager;
import com.selvomex.readyapp.cache.InfrastructureProvider;
import com.selvomex.readyapp.cache.MeterRepository;

import app.location.LocationService;
import app.util.AppLog;

import java.security.Security;

import ch.qos.logback.classic.Level;

import net.danlew.android.joda.JodaTimeAndroid;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class App extends MultiDexApplication {

    private static final String TAG = "READyApp";

    /**
     * Static, so it is shared by every App object; it becomes true only after every step of
     * initialize() finishes, and false again at the end of reset().
     */
    private static boolean initialized;
    /**
     * Assigned in onCreate; getInstance() and getAvailableMemory() depend on it and see null
     * before then.
     */
    private static App instance;

    protected PersistenceManager database;
    protected ReaderManager readerManager;
    LocationService locationService;
    SoundManager soundManager;
    FormatSignatureManager formatSignatureManager;
    protected OrderExecutionManager orderManager;
    NetworkManager networkManager;
    LoggerManager2 loggerManager2;
    AnalyticsManager analyticsManager;
    protected MeterRepository meterRepository;
    LoginManager loginManager;
    InfrastructureProvider infrastructureProvider;

    protected AppInjector appDatabase;


    /**
     * Fills a fresh MemoryInfo from the system ActivityManager and returns its availMem, the
     * number of bytes the system currently has free.
     */
    public static long getAvailableMemory() {
        ActivityManager activityManager = (ActivityManager) App.getInstance().getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memInfo);
        return memInfo.availMem;
    }

    public static App getInstance() {
        return instance;
    }

    public AppInjector getAppDatabase() {
        return appDatabase;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * The steps run in a fixed order and none of their results is checked; if one throws, the flag
     * stays false, so a later reset() skips all releases.
     */
    public void initialize() {
        AppLog.logInfo(TAG, "Start initializing...");

        readerManager.setService(null);
        locationService.release();
        soundManager.loadSounds();
        formatSignatureManager.loadSignatures();
        orderManager.initialize();
        networkManager.startUpdateTask();

        // Runs after orderManager.initialize() because the order manager is passed into the cache
        // rebuild.
        meterRepository.rebuildCache(orderManager);
        infrastructureProvider.refresh();

        initialized = true;
        AppLog.logInfo(TAG, "Finished initializing");
    }

    /**
     * Overridable factory for the component, which is built around an ApplicationModule holding
     * this app and the database file name.
     */
    protected AppInjector createAppDatabase() {
        DaggerAppComponent.Builder builder = DaggerAppComponent.builder();
        builder.module(new ApplicationModule(this, "database.sqlite"));
        return builder.build();
    }

    /**
     * Resets the application by releasing the services and resources set up in {@link #initialize()}.
     * Does nothing if the application has not been initialized.
     */
    public void reset() {
        // Logged before the guard, so the start message appears even when nothing is released.
        AppLog.logInfo(TAG, "Start reset...");
        if (!initialized) return;

        orderManager.release();
        networkManager.shutDown();
        readerManager.shutdown();
        locationService.stop();
        formatSignatureManager.unregister();
        database.forgetKeys();

        meterRepository.reset();
        infrastructureProvider.reset();

        // Cleared only after every release call returns; if one throws, the flag stays true.
        initialized = false;
        AppLog.logInfo(TAG, "Finished reset");
    }

    /**
     * Thread uncaught exception handler that logs the exception and calls the previous default handler
     */
    public static class CrashLoggingHandler implements Thread.UncaughtExceptionHandler {
        /**
         * Read once, when the handler object is created, so constructing it before it is installed
         * keeps the earlier default handler to forward to.
         */
        private Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            AppLog.logError(TAG, "READyApp crashed", throwable);
            defaultHandler.uncaughtException(thread, throwable);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Security.insertProviderAt(new BouncyCastleProvider(), 1);

        instance = this;
        // The chained assignment gives both flags the same hasTestData result.
        AppConfig.isReleaseBuild = AppConfig.isDebugBuild = AndroidUtils.hasTestData(this);
        AppConfig.logLevel = AppPreferences.isLoggingEnabled() ? Level.INFO : Level.ERROR;

        // Special logging for test data builds
        if (AppConfig.isDebugBuild) {
            AppConfig.logLevel = Level.TRACE;
            AppConfig.batteryThresholdPercent = 5;
        }

        // Activate file logging
        AppLog.enableFileLogging(getExternalFilesDir(null), "readyapp.log", AppConfig.logLevel);
        // Installed after file logging is enabled, so the crash message written by
        // CrashLoggingHandler can reach the log file.
        Thread.setDefaultUncaughtExceptionHandler(new CrashLoggingHandler());
        AppConfig.isFirstRun = AppPreferences.isRetryConnectingToSingleMeter();

        AppLog.logDebug(TAG, "App onCreate started");
        AppLog.logDebug(TAG, AndroidUtils.getDeviceInfo(this));

        // The component is created and given this instance only after logging and crash handling
        // are configured.
        appDatabase = createAppDatabase();
        appDatabase.inject(this);

        AndroidUtils.disablePermanentMenuKey(this);
        JodaTimeAndroid.init(this);

        // getMemoryClass reports the per-app heap limit in megabytes.
        if (AppLog.isEnabled()) {
            AppLog.logInfo(TAG, "Max heap memory (MB): " + ((ActivityManager)getSystemService(ACTIVITY_SERVICE)).getMemoryClass());
        }

        AppLog.logDebug(TAG, "App onCreate finished");
    }

}
