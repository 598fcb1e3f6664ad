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

/**
 * Static setters that let injection code assign App's package-private and protected fields from
 * outside the class. Each one overwrites the field unconditionally, and null is stored as given.
 */
public final class AppFieldSetter {


    /**
     * dataCache is read only by reset(), so it must be set before reset() runs on an initialized
     * App.
     */
    public static void setDataCache(App instance, PersistenceManager dataCache) {
        instance.dataCache = dataCache;
    }

    /**
     * initialize() and reset() both dereference readerManager, so it must be set before either is
     * called.
     */
    public static void setReaderManager(App instance, ReaderManager readerManager) {
        instance.readerManager = readerManager;
    }

    public static void setLogger(App instance, LocationService logger) {
        instance.logger = logger;
    }

    public static void setSettings(App instance, SoundManager settings) {
        instance.settings = settings;
    }

    public static void setServiceManager(App instance, FormatSignatureManager serviceManager) {
        instance.serviceManager = serviceManager;
    }

    public static void setOrderManager(App instance, OrderExecutionManager orderManager) {
        instance.orderManager = orderManager;
    }


    public static void setLogoutManager(App instance, NetworkManager logoutManager) {
        instance.logoutManager = logoutManager;
    }

    public static void setMtuSession(App instance, LoggerManager2 mtuSession) {
        instance.mtuSession = mtuSession;
    }

    public static void setPreferenceStore(App instance, AnalyticsManager preferenceStore) {
        instance.preferenceStore = preferenceStore;
    }

    public static void setOrderProcessor(App instance, MeterRepository orderProcessor) {
        instance.orderProcessor = orderProcessor;
    }

    public static void setSecurityHelper(App instance, LoginManager securityHelper) {
        instance.securityHelper = securityHelper;
    }

    public static void setCacheController(App instance, InfrastructureProvider cacheController) {
        instance.cacheController = cacheController;
    }
}
