/*
 * Static setters that hand a meter-exchange fragment its login manager, presenter, persistence
 * manager, meter repository and analytics manager. Each method writes one package-visible field
 * directly and performs no checks, so a null argument simply leaves that field null. The methods
 * are independent, so they may be called in any order, but all should run before the fragment uses
 * those fields.
 */
package com.selvomex.readyapp.ui.meterexchange;

import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.meterexchange.MeterExchangeView;
import com.selvomex.readyapp.security.LoginManager;
import com.selvomex.readyapp.analytics.AnalyticsManager;
import com.selvomex.readyapp.cache.MeterRepository;

/**
 * Every target here is a MeterExchangeViewFragment. Field names differ from the parameters:
 * database goes to databaseHelper.
 */
public final class MeterExchangeActivityInjector {

    public static void injectSecurityManager(MeterExchangeViewFragment target, LoginManager securityManager) {
        target.securityManager = securityManager;
    }

    /**
     * The presenter is typed as MeterExchangeView and stored unchanged in the fragment's presenter
     * field.
     */
    public static void injectPresenter(MeterExchangeViewFragment target, MeterExchangeView presenter) {
        target.presenter = presenter;
    }

    public static void injectDatabase(MeterExchangeViewFragment target, PersistenceManager database) {
        target.databaseHelper = database;
    }

    public static void injectCachedMeters(MeterExchangeViewFragment target, MeterRepository cachedMeters) {
        target.cachedMeters = cachedMeters;
    }

    public static void injectAnalyticsTracker(MeterExchangeViewFragment target, AnalyticsManager analyticsTracker) {
        target.analyticsTracker = analyticsTracker;
    }
}
