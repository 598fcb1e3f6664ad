/*
 * Supplies MeterExchangeEditFragment's dependencies through one static setter per dependency, each
 * writing a single field on the target. The setters only assign: calling one again replaces the
 * earlier value, nothing checks for null, and the fragment sees whatever was passed last.
 */
package com.selvomex.readyapp.ui.meterexchange;

import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.meterexchange.MeterExchangeView;
import com.selvomex.readyapp.security.LoginManager;
import com.selvomex.readyapp.analytics.AnalyticsManager;
import com.selvomex.readyapp.cache.MeterRepository;

/**
 * Sets package-private fields on MeterExchangeEditFragment. The MeterExchangeView goes into
 * presenter, and the LoginManager goes into loginManager.
 */
public final class MeterExchangeFragmentInjector {
    public static void injectMeterRepository(MeterExchangeEditFragment injectionTarget, MeterRepository meterRepository) {
        injectionTarget.meterRepository = meterRepository;
    }

    /**
     * The PersistenceManager argument is stored under the field name databaseHelper.
     */
    public static void injectDatabaseHelper(MeterExchangeEditFragment injectionTarget, PersistenceManager persistenceManager) {
        injectionTarget.databaseHelper = persistenceManager;
    }

    public static void injectExchangeManager(MeterExchangeEditFragment injectionTarget, MeterExchangeView meterExchangeView) {
        injectionTarget.presenter = meterExchangeView;
    }

    public static void injectAnalytics(MeterExchangeEditFragment injectionTarget, AnalyticsManager analyticsManager) {
        injectionTarget.analytics = analyticsManager;
    }

    public static void injectLoginManager(MeterExchangeEditFragment injectionTarget, LoginManager loginManager) {
        injectionTarget.loginManager = loginManager;
    }
}
