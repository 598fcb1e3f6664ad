/*
 * Static setters that copy the order manager, persistence manager, meter repository and reader
 * manager into the fields of an OrderBulkActivity, one field per method.
 */
package com.selvomex.readyapp.ui.order;

import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.order.OrderManager;

public final class OrderBulkInjector {


    public static void injectExecutionManager(OrderBulkActivity target, OrderManager t) {
        target.orderManager = t;
    }

    public static void injectDatabase(OrderBulkActivity target, PersistenceManager t) {
        // The PersistenceManager is stored in the field named preferences.
        target.preferences = t;
    }

    public static void injectMeterStore(OrderBulkActivity target, MeterRepository t) {
        target.meterCache = t;
    }

    public static void injectReaderConnection(OrderBulkActivity target, ReaderManager t) {
        target.readerManager = t;
    }
}
