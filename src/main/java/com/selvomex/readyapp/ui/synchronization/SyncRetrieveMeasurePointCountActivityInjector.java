package com.selvomex.readyapp.ui.synchronization;

import com.selvomex.readyapp.orderexecution.OrderExecutionManager;
import com.selvomex.readyapp.sync.RetrieveMeasurePointCountManager;

/**
 * Assigns fields of SyncRetrieveMeasurePointCountActivity from outside, so those fields must stay
 * visible within the package.
 */
public final class SyncRetrieveMeasurePointCountActivityInjector {

    public static void setComponent(SyncRetrieveMeasurePointCountActivity instance, OrderExecutionManager component) {
        instance.syncEngine = component;
    }

    public static void setSyncHelper(SyncRetrieveMeasurePointCountActivity instance, RetrieveMeasurePointCountManager syncHelper) {
        instance.syncManager = syncHelper;
    }
}
