/*
 * Writes a fragment's repository field directly, the same field that onCreate fills through the
 * App injector.
 */
package com.selvomex.readyapp.ui.installation;

import com.selvomex.readyapp.db.PersistenceManager;

public final class ConfigurationSelectFragmentInjector {

    public static void injectRepository(ConfigurationSelectFragment target, PersistenceManager repository) {
        target.repository = repository;
    }
}
