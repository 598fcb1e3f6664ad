/*
 * Reads and writes app settings in the default shared preferences of the App instance, and each
 * getter supplies a fallback used when its key has never been stored. A getter and setter for the
 * same setting share one key string, so whatever a setter stores is what the matching getter
 * returns afterwards; changing one literal without the other separates them. Setters use apply,
 * which updates the in-memory preferences at once and writes to disk in the background.
 */
package com.selvomex.readyapp.util;

import android.preference.PreferenceManager;

import com.selvomex.readyapp.App;

/**
 * Utility methods for working with the preferences for this app
 */
public class AppPreferences {

    public static boolean isWifiOnSyncEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getBoolean("pref_enable_wifi_on_sync", true);
    }

    public static int getSocketTimeout() {
        // Falls back to 60 when nothing is stored; getInt expects the value saved under this key
        // to be an int.
        return PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getInt("pref_default_socket_timeout", 60);
    }

    /**
     * Gets if Logging is enabled from the preference
     *
     * @return {@code true} if logging is enabled, {@code false} otherwise. Default is {@code false}
     */
    public static boolean isLoggingEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getBoolean("pref_enable_logging", false);
    }


    public static boolean isKeepInfoCodesWhileReading() {
        return PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getBoolean("pref_keep_info_codes_while_reading", false);
    }

    public static boolean isLinkIqInstallationScenario() {
        return PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getBoolean("pref_enable_linkiq_installation_scenario", false);
    }

    public static void setKeepInfoCodesWhileReading(boolean keepInfoCodes) {
        // Uses the same key as isKeepInfoCodesWhileReading, so that getter sees the new value
        // right away, even before the background disk write finishes.
        PreferenceManager.getDefaultSharedPreferences(App.getInstance())
                .edit()
                .putBoolean("pref_keep_info_codes_while_reading", keepInfoCodes)
                .apply();
    }

    public static void setLinkIqInstallationScenario(boolean linkIqInstallationScenario) {
        PreferenceManager.getDefaultSharedPreferences(App.getInstance())
                .edit()
                .putBoolean("pref_enable_linkiq_installation_scenario", linkIqInstallationScenario)
                .apply();
    }

    public static boolean isSortLastReadStreetFirst() {
        return PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getBoolean("pref_sort_last_read_street_first", true);
    }

    public static boolean isRetryConnectingToSingleMeter() {
        return PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getBoolean("pref_retry_connecting_to_single_meter", false);
    }

    public static void setSortLastReadStreetFirst(boolean sortLastReadStreetFirst) {
        PreferenceManager.getDefaultSharedPreferences(App.getInstance())
                .edit()
                .putBoolean("pref_sort_last_read_street_first", sortLastReadStreetFirst)
                .apply();
    }
}
