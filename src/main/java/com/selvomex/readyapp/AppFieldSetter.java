/*
 * Assigns App's package-private or protected manager fields from outside the dependency component,
 * with one static setter per field. Each setter stores the reference as given, with no null check
 * and no effect on the initialized flag. Any field that initialize() or reset() uses must
 * therefore be set before that method runs on the instance.
 */
package com.selvomex.readyapp;

import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.devices.NetworkManager;
import com.selvomex.readyapp.logger2.LoggerManager2;
import com.selvomex.readyapp.orderexecution.FormatSignatureManager;
import com.selvomex.readyapp.orderexecution.OrderExecutionManager;
import com.selvomex.readyapp.security.LoginManager;
import com.selvomex.readyapp.util.SoundManager;
import com.selvomex.readyapp.analytics.AnalyticsManager;
import com.selvomex.readyapp.cache.InfrastructureProvider;
import com.selvomex.readyapp.cache.MeterRepository;

import app.location.LocationService;

public final class AppFieldSetter {


    /**
     * database is read only by reset(), so it must be set before reset() runs on an initialized
     * App.
     */
    public static void setDatabase(App instance, PersistenceManager database) {
        instance.database = database;
    }

    /**
     * initialize() passes null to this manager's setService, and reset() shuts it down.
     */
    public static void setReaderManager(App instance, ReaderManager readerManager) {
        instance.readerManager = readerManager;
    }

    /**
     * Used by initialize() through release() and by reset() through stop().
     */
    public static void setLocationService(App instance, LocationService locationService) {
        instance.locationService = locationService;
    }

    public static void setSoundManager(App instance, SoundManager soundManager) {
        instance.soundManager = soundManager;
    }

    public static void setFormatSignatureManager(App instance, FormatSignatureManager formatSignatureManager) {
        instance.formatSignatureManager = formatSignatureManager;
    }

    /**
     * initialize() initializes this manager before passing it to the meter repository's cache
     * rebuild; reset() releases it.
     */
    public static void setOrderManager(App instance, OrderExecutionManager orderManager) {
        instance.orderManager = orderManager;
    }


    /**
     * Started by initialize() through startUpdateTask and shut down by reset().
     */
    public static void setNetworkManager(App instance, NetworkManager networkManager) {
        instance.networkManager = networkManager;
    }

    public static void setLoggerManager2(App instance, LoggerManager2 loggerManager2) {
        instance.loggerManager2 = loggerManager2;
    }

    public static void setAnalyticsManager(App instance, AnalyticsManager analyticsManager) {
        instance.analyticsManager = analyticsManager;
    }

    /**
     * Rebuilt from the order manager in initialize() and reset in reset().
     */
    public static void setMeterRepository(App instance, MeterRepository meterRepository) {
        instance.meterRepository = meterRepository;
    }

    public static void setLoginManager(App instance, LoginManager loginManager) {
        instance.loginManager = loginManager;
    }

    /**
     * Refreshed last by initialize() and reset last by reset().
     */
    public static void setInfrastructureProvider(App instance, InfrastructureProvider infrastructureProvider) {
        instance.infrastructureProvider = infrastructureProvider;
    }
}
