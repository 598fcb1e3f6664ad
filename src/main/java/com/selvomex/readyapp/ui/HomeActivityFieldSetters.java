package com.selvomex.readyapp.ui;

import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.orderexecution.OrderExecutionManager;
import com.selvomex.readyapp.security.LoginManager;

/**
 * Static setters for HomeDependencies fields. Each one assigns the argument as given, null
 * included.
 */
public final class HomeActivityFieldSetters
{
    public static void setDatabase(HomeActivity.HomeDependencies instance, PersistenceManager arg )   { instance.database = arg; }
    public static void setSecurityManager(HomeActivity.HomeDependencies instance, LoginManager arg )   { instance.securityManager = arg; }
    public static void setOrderManager(HomeActivity.HomeDependencies instance, OrderExecutionManager arg )   { instance.orderManager = arg; }
}
