package com.selvomex.readyapp.ui;

import com.selvomex.readyapp.db.PersistenceManager;

/**
 * Injects the database into ServerSettingsFragment.
 */
public final class ServerSettingsFragmentInjector {
    /**
     * Assigns the field directly; call it before the fragment first uses settings.
     */
    public static void injectDatabase(ServerSettingsFragment fragment, PersistenceManager database) {
        fragment.settings = database;
    }
}
