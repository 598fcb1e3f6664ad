/*
 * Static setters that assign the package-private dependency fields of
 * RetrieveMeasurePointCountManager, so they can be filled from outside the instance.
 */
package com.selvomex.readyapp.sync;

import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.orderexecution.OrderExecutionManager;

public final class QueryManagerSetters {
    public static void setPersistence(RetrieveMeasurePointCountManager instance, PersistenceManager value) {
        instance.persistence = value;
    }

    /**
     * Supplies the object asked for hasActiveOrder when a count task runs.
     */
    public static void setStateProvider(RetrieveMeasurePointCountManager instance, OrderExecutionManager value) {
        instance.stateProvider = value;
    }

    public static void setClientProvider(RetrieveMeasurePointCountManager instance, SyncFactory value) {
        instance.clientProvider = value;
    }
}
