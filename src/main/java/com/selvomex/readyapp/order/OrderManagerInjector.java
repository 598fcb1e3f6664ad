/*
 * Static setters that write OrderManager's package-private dependency fields from outside the
 * instance. Nothing here checks for null or for call order, so each field stays null until its
 * setter runs. The reader manager, meter reader, dispatcher and meter information updater must be
 * set before setOrder builds a handler; the database and meter repository must be set before an
 * order is loaded.
 */
package com.selvomex.readyapp.order;

import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.meter.DeviceRepository;
import com.selvomex.readyapp.commandrunners.CommandRunnerFactory;

public final class OrderManagerInjector {

    public static void setReaderManager(OrderManager orderManager, ReaderManager readerManager) {
        orderManager.readerManager = readerManager;
    }

    public static void setMeterReader(OrderManager orderManager, KmpConnection meterReader) {
        orderManager.meterReader = meterReader;
    }

    public static void setDispatcher(OrderManager orderManager, CommandRunnerFactory dispatcher) {
        orderManager.dispatcher = dispatcher;
    }

    public static void setDatabase(OrderManager orderManager, PersistenceManager database) {
        orderManager.database = database;
    }

    public static void setMeterRepository(OrderManager orderManager, MeterRepository meterRepository) {
        orderManager.meterRepository = meterRepository;
    }

    public static void setMeterInfoUpdater(OrderManager orderManager, DeviceRepository meterInfoUpdater) {
        orderManager.meterInfoUpdater = meterInfoUpdater;
    }
}
