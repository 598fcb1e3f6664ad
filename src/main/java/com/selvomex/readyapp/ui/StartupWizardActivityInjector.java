/*
 * Static setters for a StartupWizardActivity: injectSecurityManager assigns the LoginManager to
 * securityManager, and injectDatabase assigns the PersistenceManager to database. Each is a plain
 * assignment, so repeated calls overwrite.
 */
package com.selvomex.readyapp.ui;

import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.security.LoginManager;

public final class StartupWizardActivityInjector {
    public static void injectSecurityManager(
            StartupWizardActivity instance,
            LoginManager securityManager) {
        instance.securityManager = securityManager;
    }

    public static void injectDatabase(
            StartupWizardActivity instance,
            PersistenceManager database) {
        instance.database = database;
    }
}
