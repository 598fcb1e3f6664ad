/*
 * Assigns a PersistenceManager directly to the package-visible database field of a
 * BaseConfigurationActivity, which is the same field that onCreate fills by injection.
 */
package com.selvomex.readyapp.ui.installation;

import com.selvomex.readyapp.db.PersistenceManager;

public final class ConfigurationActivityInjector {

    // Method to inject the dependencies
    public static void injectDatabase(BaseConfigurationActivity baseConfigurationActivity, final PersistenceManager database) {
        baseConfigurationActivity.database = database;
    }
}
