/*
 * Static setters that place the meter cache, the persistence manager and the meter data store into
 * a MeterExchangeManager by assigning its fields directly; each call replaces any earlier
 * reference.
 */
package com.selvomex.readyapp.meterexchange;

import com.selvomex.readyapp.db.MeterDataStore;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.cache.MeterRepository;

public final class MeterExchangeModelSetters {

	public static void setCachedMeterManager(MeterExchangeManager model, MeterRepository cachedMeterManager) {
		model.cachedMeterManager = cachedMeterManager;
	}

	public static void setDatabase(MeterExchangeManager model, PersistenceManager database) {
		model.database = database;
	}

	public static void setLocationStore(MeterExchangeManager model, MeterDataStore locationStore) {
		model.locationStore = locationStore;
	}



}
