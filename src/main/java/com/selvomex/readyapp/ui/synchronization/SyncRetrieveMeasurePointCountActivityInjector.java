/*
 * Static setters for a SyncRetrieveMeasurePointCountActivity. One assigns its
 * orderExecutionManager field, and setSyncHelper writes the given RetrieveMeasurePointCountManager
 * into its syncManager field.
 */
package com.selvomex.readyapp.ui.synchronization;

import com.selvomex.readyapp.orderexecution.OrderExecutionManager;
import com.selvomex.readyapp.sync.RetrieveMeasurePointCountManager;

public final class SyncRetrieveMeasurePointCountActivityInjector {

    public static void setOrderExecutionManager(SyncRetrieveMeasurePointCountActivity instance, OrderExecutionManager orderExecutionManager) {
        instance.orderExecutionManager = orderExecutionManager;
    }

    public static void setSyncHelper(SyncRetrieveMeasurePointCountActivity instance, RetrieveMeasurePointCountManager syncHelper) {
        instance.syncManager = syncHelper;
    }
}
