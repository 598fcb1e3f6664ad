/*
 * Static setters that each copy one dependency (order manager, network manager, persistence
 * manager, meter repository or reader manager) into the matching package-private field of an
 * OrderBaseActivity. OrderBaseActivity's lifecycle code uses readerConnection and executionManager
 * directly, so these have to be called before it runs.
 */
package com.selvomex.readyapp.ui.order;

import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.devices.NetworkManager;
import com.selvomex.readyapp.order.OrderManager;

public final class OrderBaseInjector {


    public static void injectExecutionManager(OrderBaseActivity target, OrderManager t) {
        target.executionManager = t;
    }

    public static void injectNetworkManager(OrderBaseActivity target, NetworkManager t) {
        target.networkManager = t;
    }

    public static void injectDatabase(OrderBaseActivity target, PersistenceManager t) {
        target.database = t;
    }

    public static void injectMeterStore(OrderBaseActivity target, MeterRepository t) {
        target.meterStore = t;
    }

    public static void injectReaderConnection(OrderBaseActivity target, ReaderManager t) {
        target.readerConnection = t;
    }
}
