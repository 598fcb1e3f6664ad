/*
 * Sets the package-private database field of FormatSignatureManager so that it can query and store
 * signatures.
 */
package com.selvomex.readyapp.orderexecution;

import com.selvomex.readyapp.db.PersistenceManager;

public final class FormatSignatureManagerInjector {
    public static void injectDatabase(FormatSignatureManager target, PersistenceManager database) {
        target.database = database;
    }
}
