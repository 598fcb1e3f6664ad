/*
 * Writes the order manager into the dialog's package-private field, which refreshStatus reads.
 */
package com.selvomex.readyapp.ui.order;

import com.selvomex.readyapp.order.OrderManager;

public final class OrderBulkStatusFragmentInjector {

    public static void injectOrderManager(OrderBulkStatusDialogFragment owner, OrderManager injectedValue) {
        owner.orderManager = injectedValue;
    }
}
