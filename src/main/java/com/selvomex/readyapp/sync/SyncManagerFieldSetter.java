/*
 * Lets code in any package inject BaseSyncManager's package-private dependencies, with one static
 * setter per field. Each setter assigns the field directly with no null check, so a later call
 * overwrites an earlier one, and the setters may be called in any order.
 */
package com.selvomex.readyapp.sync;

import com.selvomex.meterdriver.deviceidentification.IDeviceTableFactory;
import com.selvomex.readyapp.cache.InfrastructureProvider;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.loggermanager.registertable.DeviceFactory;
import com.selvomex.readyapp.loggermanager.registertable.RegisterTableSource;
import com.selvomex.readyapp.orderexecution.OrderExecutionManager;
import com.selvomex.readyapp.security.LoginManager;

/**
 * Sets the package-private dependencies of a BaseSyncManager.
 */
public final class SyncManagerFieldSetter {

    /**
     * The finished sync task passes persistenceManager to DatabaseCleaner.getInstance, so it has
     * to be set before the first startSync completes.
     */
    public static void setPersistenceManager(BaseSyncManager manager, PersistenceManager persistenceManager) {
        manager.persistenceManager = persistenceManager;
    }

    public static void setMeterRepository(BaseSyncManager manager, MeterRepository meterRepository) {
        manager.meterRepository = meterRepository;
    }

    public static void setSecurity(BaseSyncManager manager, LoginManager security) {
        manager.security = security;
    }

    public static void setOrderExecutionManager(BaseSyncManager manager, OrderExecutionManager orderExecutionManager) {
        manager.orderExecutionManager = orderExecutionManager;
    }

    public static void setInfrastructureProvider(BaseSyncManager manager, InfrastructureProvider infrastructureProvider) {
        manager.infrastructureProvider = infrastructureProvider;
    }

    public static void setDeviceTableFactory(BaseSyncManager manager, IDeviceTableFactory deviceTableFactory) {
        manager.deviceTableFactory = deviceTableFactory;
    }

    public static void setRegisterTable(BaseSyncManager manager, RegisterTableSource registerTable) {
        manager.registerTable = registerTable;
    }

    /**
     * The DeviceFactory argument is stored in the field named registerTableIndex, separate from
     * registerTable.
     */
    public static void setRegisterTableIndex(BaseSyncManager manager, DeviceFactory registerTableIndex) {
        manager.registerTableIndex = registerTableIndex;
    }
}
