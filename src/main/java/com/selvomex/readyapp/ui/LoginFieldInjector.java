package com.selvomex.readyapp.ui;

import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.security.LoginManager;

/**
 * Static setters for the login fragment. The MeterRepository goes into sessionManager and the
 * PersistenceManager into preferences.
 */
public final class LoginFieldInjector {

    public static void injectSecurityManager(LoginFragment activity, LoginManager securityManager) {
        activity.authManager = securityManager;
    }

    public static void injectUserDao(LoginFragment activity, PersistenceManager preferences) {
        activity.preferences = preferences;
    }

    public static void injectMeterDao(LoginFragment activity, MeterRepository sessionManager) {
        activity.sessionManager = sessionManager;
    }

}
