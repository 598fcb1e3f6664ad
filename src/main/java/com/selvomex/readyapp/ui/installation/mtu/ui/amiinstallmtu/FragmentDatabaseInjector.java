/*
 * Hands a PersistenceManager to a SetupEncodedOutputFragment by writing its package-private
 * database field directly.
 */
package com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu;

import com.selvomex.readyapp.db.PersistenceManager;

public final class FragmentDatabaseInjector {
    public static void inject(SetupEncodedOutputFragment fragment, PersistenceManager database) {
        fragment.database = database;
    }
}
