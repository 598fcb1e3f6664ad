/*
 * Copies collaborator objects straight into the package-visible fields of `HomeActivity` and its
 * nested `HomeDependencies` holder. Each static method takes the target instance and writes one
 * field.
 */
package com.selvomex.readyapp.ui;

import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.bulletin.BulletinManager;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.orderexecution.OrderExecutionManager;
import com.selvomex.readyapp.security.LoginManager;
import com.selvomex.readyapp.sync.SyncFactory;

/**
 * Static setters for HomeActivity and HomeDependencies fields. Each one assigns the argument as given, null
 * included.
 */
public final class HomeActivityFieldSetters
{
    /**
     * `setDatabase` is overloaded. The compile-time type of the first argument decides which one
     * runs: this one for `HomeDependencies`, the one further down for `HomeActivity`.
     */
    public static void setDatabase(HomeActivity.HomeDependencies instance, PersistenceManager arg )   { instance.database = arg; }
    public static void setSecurityManager(HomeActivity.HomeDependencies instance, LoginManager arg )   { instance.securityManager = arg; }
    public static void setOrderManager(HomeActivity.HomeDependencies instance, OrderExecutionManager arg )   { instance.orderManager = arg; }
    public static void setSyncManager(HomeActivity instance, SyncFactory arg )   { instance.syncManager = arg; }
    /**
     * Writes the activity's own `database` field, which is separate from the
     * `HomeDependencies.database` written by the overload above.
     */
    public static void setDatabase(HomeActivity instance, PersistenceManager arg )   { instance.database = arg; }
    public static void setReaderManager(HomeActivity instance, ReaderManager arg )   { instance.readerManager = arg; }
    public static void setBulletinManager(HomeActivity instance, BulletinManager arg )   { instance.bulletinManager = arg; }
}
