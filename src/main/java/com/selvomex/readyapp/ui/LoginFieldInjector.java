package com.selvomex.readyapp.ui;

import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.security.LoginManager;

/**
 * Static setters for the login fragment. The MeterRepository goes into meterRepository and the
 * PersistenceManager into preferences.
 */
public final class LoginFieldInjector {

    public static void injectLoginManager(LoginFragment activity, LoginManager loginManager) {
        activity.loginManager = loginManager;
    }

    public static void injectPreferences(LoginFragment activity, PersistenceManager preferences) {
        activity.preferences = preferences;
    }

    public static void injectMeterRepository(LoginFragment activity, MeterRepository meterRepository) {
        activity.meterRepository = meterRepository;
    }

}
