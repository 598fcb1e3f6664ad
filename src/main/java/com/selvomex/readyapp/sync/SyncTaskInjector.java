/*
 * Sets the package-private dependencies of a ReceiptSyncTask, which must both be set before its
 * doSync runs.
 */
package com.selvomex.readyapp.sync;

import com.selvomex.readyapp.meterexchange.MeterExchangeView;

public final class SyncTaskInjector {
    public static void setMeterExchangeView(ReceiptSyncTask instance, MeterExchangeView value) {
        instance.meterExchangeView = value;
    }

    public static void setReceiptSyncFactory(ReceiptSyncTask instance, OperationFactory value) {
        instance.receiptSyncFactory = value;
    }
}
