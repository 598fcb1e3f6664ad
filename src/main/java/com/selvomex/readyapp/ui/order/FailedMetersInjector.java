/*
 * Static helper that copies an OrderManager into the executionManager field of an
 * OrderFailedMetersDialogFragment.
 */
package com.selvomex.readyapp.ui.order;

import com.selvomex.readyapp.order.OrderManager;

public final class FailedMetersInjector {

    public static void injectExecutionManager(OrderFailedMetersDialogFragment target, OrderManager t){
        target.executionManager = t;
    }
}
