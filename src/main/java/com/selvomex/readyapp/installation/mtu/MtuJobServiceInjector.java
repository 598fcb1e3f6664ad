/*
 * Assigns MTUJobIntentService's package-private persistenceManager from outside the service,
 * beside the inject call that onHandleWork makes before any job runs.
 */
package com.selvomex.readyapp.installation.mtu;

import androidx.annotation.NonNull;

import com.selvomex.readyapp.db.PersistenceManager;

public final class MtuJobServiceInjector {

    public static void injectPersistenceManager(@NonNull MTUJobIntentService mtuJobIntentService,
                                                PersistenceManager persistenceManager) {
        mtuJobIntentService.persistenceManager = persistenceManager;
    }
}
