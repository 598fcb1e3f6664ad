package com.selvomex.readyapp.orderexecution;

import android.os.PowerManager;

import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.db.MeterDataStore;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.meter.DeviceRepository;
import com.selvomex.readyapp.util.SoundManager;

/**
 * Assigns collaborators directly into OrderExecutionManager fields. Nothing is checked, so a null
 * is stored as given.
 */
public final class OrderExecutionInjector {
    public static void setDatabase(OrderExecutionManager manager, PersistenceManager databaseHelper) {
        manager.databaseHelper = databaseHelper;
    }

    public static void setReaderDevice(OrderExecutionManager manager, ReaderManager readerDevice) {
        manager.readerConnection = readerDevice;
    }

    public static void setClock(OrderExecutionManager manager, SoundManager clock) {
        manager.meterDataListener = clock;
    }

    public static void setMeterCache(OrderExecutionManager manager, MeterRepository meterCache) {
        manager.meterRepository = meterCache;
    }

    public static void setPowerManager(OrderExecutionManager manager, PowerManager powerManager) {
        manager.powerManager = powerManager;
    }

    public static void setDeviceInfo(OrderExecutionManager manager, MeterDataStore deviceInfoCache) {
        manager.readingStore = deviceInfoCache;
    }

    /**
     * The overload is chosen by argument type. This one sets readingContext, the other sets
     * readingStore.
     */
    public static void setDeviceInfo(OrderExecutionManager manager, KmpConnection telegramContext) {
        manager.readingContext = telegramContext;
    }

    public static void setAppSettings(OrderExecutionManager manager, DeviceRepository settings) {
        manager.settings = settings;
    }
}
