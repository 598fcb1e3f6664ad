/*
 * Static setters that assign the package-private view, operation factory and DAO fields of a
 * MeterExchangeSyncManagerImpl instance; doSync reads these fields with no null checks, so they
 * must be set before a sync runs.
 */
package com.selvomex.readyapp.sync;

import com.selvomex.readyapp.db.MeterExchangeDao;
import com.selvomex.readyapp.meterexchange.MeterExchangeView;

public final class MeterExchangeSyncInjector {
    public static void setMeterExchangeView(MeterExchangeSyncManagerImpl api, MeterExchangeView meterExchangeView) {
        api.meterExchangeView = meterExchangeView;
    }

    public static void setSyncOperationFactory(MeterExchangeSyncManagerImpl api, OperationFactory operationFactory) {
        api.syncOperationFactory = operationFactory;
    }

    public static void setMeterExchangeDao(MeterExchangeSyncManagerImpl api, MeterExchangeDao meterExchangeDao) {
        api.meterExchangeDao = meterExchangeDao;
    }
}
