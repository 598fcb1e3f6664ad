/*
 * Copies the given PersistenceManager into the databaseHelper field of
 * OrderSelectionActivity.OrderListFragment.
 */
package com.selvomex.readyapp.ui.order;

import com.selvomex.readyapp.db.PersistenceManager;

public final class OrderSelectionInjector {

    public static void injectPreferences(OrderSelectionActivity.OrderListFragment owner, PersistenceManager injectedValue) {
        owner.databaseHelper = injectedValue;
    }
}
