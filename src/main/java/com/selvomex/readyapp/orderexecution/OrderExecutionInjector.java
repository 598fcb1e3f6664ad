/*
 * Wires an OrderExecutionManager's collaborators from outside its class by writing straight into
 * the manager's fields, so code in this package can set them without constructor parameters. Each
 * setter is a single assignment with no null check on the value, so calling one again replaces the
 * earlier dependency.
 */
package com.selvomex.readyapp.orderexecution;

import android.os.PowerManager;

import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.db.MeterDataStore;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.meter.DeviceRepository;
import com.selvomex.readyapp.util.SoundManager;

public final class OrderExecutionInjector {
    /**
     * The manager itself is not checked; passing a null manager throws NullPointerException at the
     * assignment.
     */
    public static void setDatabase(OrderExecutionManager manager, PersistenceManager databaseHelper) {
        manager.databaseHelper = databaseHelper;
    }

    public static void setReaderDevice(OrderExecutionManager manager, ReaderManager readerDevice) {
        manager.readerConnection = readerDevice;
    }

    public static void setSoundManager(OrderExecutionManager manager, SoundManager soundManager) {
        manager.soundManager = soundManager;
    }

    public static void setMeterCache(OrderExecutionManager manager, MeterRepository meterCache) {
        manager.meterRepository = meterCache;
    }

    public static void setPowerManager(OrderExecutionManager manager, PowerManager powerManager) {
        manager.powerManager = powerManager;
    }

    public static void setReadingStore(OrderExecutionManager manager, MeterDataStore readingStore) {
        manager.readingStore = readingStore;
    }

    public static void setKmpConnection(OrderExecutionManager manager, KmpConnection kmpConnection) {
        manager.kmpConnection = kmpConnection;
    }

    public static void setDeviceRepository(OrderExecutionManager manager, DeviceRepository deviceRepository) {
        manager.deviceRepository = deviceRepository;
    }
}
