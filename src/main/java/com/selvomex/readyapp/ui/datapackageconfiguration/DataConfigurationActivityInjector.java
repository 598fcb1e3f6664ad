/*
 * Assigns the activity's package-private database and repository fields directly, one method per
 * field. Neither method checks its arguments.
 */
package com.selvomex.readyapp.ui.datapackageconfiguration;

import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.db.PersistenceManager;

/**
 * Injects the database and the meter repository into DataConfigurationActivity.
 */
public final class DataConfigurationActivityInjector {
    public static void injectDatabase(DataConfigurationActivity activity, PersistenceManager database) {
        activity.database = database;
    }

    public static void injectRepository(DataConfigurationActivity activity, MeterRepository repository) {
        activity.repository = repository;
    }
}
