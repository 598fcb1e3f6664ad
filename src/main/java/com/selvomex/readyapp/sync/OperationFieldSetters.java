/*
 * Gives code in this package a static way to set the package-private database field of a
 * RegisterMobileManagerImpl instance.
 */
package com.selvomex.readyapp.sync;

import com.selvomex.readyapp.db.PersistenceManager;

public final class OperationFieldSetters {
    public static void setPersistenceManager(RegisterMobileManagerImpl instance, PersistenceManager value) {
        instance.database = value;
    }
}
