package com.selvomex.readyapp.meterexchange;

import com.selvomex.readyapp.db.MeterDataStore;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.cache.MeterRepository;

public final class MeterExchangeModelSetters {

	/**
	 * Each method only assigns one field of the given MeterExchangeManager. Nothing is validated,
	 * so null is stored as passed.
	 */
	public static void setDeviceType(MeterExchangeManager model, MeterRepository deviceType) {
		model.cachedMeterManager = deviceType;
	}

	public static void setMeterRecord(MeterExchangeManager model, PersistenceManager cachedMeter) {
		model.database = cachedMeter;
	}

	public static void setReadingStatus(MeterExchangeManager model, MeterDataStore locationStore) {
		model.locationStore = locationStore;
	}



}
