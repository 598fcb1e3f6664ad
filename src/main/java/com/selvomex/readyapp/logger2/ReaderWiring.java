/*
 * Each static setter assigns one collaborator straight into a field of the given LoggerManager2,
 * with no null check, so the last call for a field wins and a setter that is never called leaves
 * its field unchanged.
 */
package com.selvomex.readyapp.logger2;

import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.db.MeterDataStore;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.logger.LoggerContract;
import com.selvomex.readyapp.loggermanager.registertable.DeviceFactory;
import com.selvomex.readyapp.loggermanager.registertable.RegisterTableSource;
import com.selvomex.readyapp.meter.DeviceRepository;

/** Wires up all the dependencies needed by the Logger stuff */
public final class ReaderWiring {

    /**
     * The ReaderManager goes into the field named connection.
     */
    public static void setReader(LoggerManager2 logger, ReaderManager reader) {
        logger.connection = reader;
    }

    /**
     * The KmpConnection goes into kmpHandler.
     */
    public static void setDeviceInfo(LoggerManager2 logger, KmpConnection device) {
        logger.kmpHandler = device;
    }

    /**
     * Stored as loggerGraphManager.
     */
    public static void setLoggerGraphManager(LoggerManager2 logger, LoggerContract loggerGraphManager) {
        logger.loggerGraphManager = loggerGraphManager;
    }

    public static void setMeterRepository(LoggerManager2 logger, MeterRepository meterRepository) {
        logger.meterRepository = meterRepository;
    }

	/**
	 * The PersistenceManager goes into database, separate from the MeterDataStore that
	 * setDataStore stores.
	 */
	public static void setMeterDatabase(LoggerManager2 logger, PersistenceManager meterDatabase) {
		logger.database = meterDatabase;
	}

    /**
     * The DeviceRepository goes into deviceSpecificationProvider.
     */
    public static void setSpecificationLookup(LoggerManager2 logger, DeviceRepository specLookup) {
        logger.deviceSpecificationProvider = specLookup;
    }

    /**
     * RegisterTableSource goes to registerProvider and the DeviceFactory below goes to
     * registerTableProvider; parameter and field names do not match, so check which is which when
     * changing either.
     */
    public static void setRegisterRepositoryDefinitions(LoggerManager2 logger, RegisterTableSource registerRepositoryDefinitions) {
        logger.registerProvider = registerRepositoryDefinitions;
    }

    public static void setRegisterTable(LoggerManager2 logger, DeviceFactory table) {
        logger.registerTableProvider = table;
    }

    /**
     * Stored as meterDataStore.
     */
    public static void setDataStore(LoggerManager2 logger, MeterDataStore dataStore) {
        logger.meterDataStore = dataStore;
    }
}
