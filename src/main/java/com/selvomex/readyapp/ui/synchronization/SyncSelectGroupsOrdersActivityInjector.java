/*
 * Static setters for a SyncSelectGroupsOrdersActivity. setSecurityManager writes the given
 * LoginManager into its permissions field, and the other setter assigns its orderExecutionManager
 * field.
 */
package com.selvomex.readyapp.ui.synchronization;

import com.selvomex.readyapp.orderexecution.OrderExecutionManager;
import com.selvomex.readyapp.security.LoginManager;

public final class SyncSelectGroupsOrdersActivityInjector {

    public static void setSecurityManager(SyncSelectGroupsOrdersActivity instance, LoginManager securityManager) {
        instance.permissions = securityManager;
    }

    public static void setOrderExecutionManager(SyncSelectGroupsOrdersActivity instance, OrderExecutionManager orderExecutionManager) {
        instance.orderExecutionManager = orderExecutionManager;
    }
}
