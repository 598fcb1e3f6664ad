package com.selvomex.readyapp.ui;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.security.LoginManager;

import java.util.List;

/**
 * Screen gates over the licence and version flags that LoginManager loads from the database.
 * The flags are read once and kept until reset(), which runs on logout and whenever LoginManager
 * reloads the settings (login, sync, database reset).
 */
public final class FeatureFlags {

    private static LoginManager loginManager;

    private FeatureFlags() {
    }

    static synchronized LoginManager flags() {
        if (loginManager == null) {
            LoginManager manager = new LoginManager(App.getInstance());
            manager.loadLicenseFlags();
            loginManager = manager;
        }
        return loginManager;
    }

    public static synchronized void reset() {
        loginManager = null;
    }

    public static List<LoginManager.Feature> getFeatures() {
        return flags().getFeatures();
    }

    public static boolean isAmiEnabled() {
        return flags().isAmiEnabled();
    }

    public static boolean isMtuEnabled() {
        return flags().isVersionFeatureEnabled();
    }

    public static boolean isDeviceCheckEnabled() {
        return flags().isVersion114Supported();
    }

    public static boolean isInfrastructureEnabled() {
        return flags().hasInfrastructure();
    }

    public static boolean isRequestDeviceFlowEnabled() {
        return flags().isVersion116Supported();
    }

    public static boolean isSelectMeterOptionEnabled() {
        return flags().isMeterReadingsEnabled();
    }
}
