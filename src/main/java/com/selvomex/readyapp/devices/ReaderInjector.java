/*
 * Fills NetworkManager's dependencies by writing its fields directly, one static method per
 * dependency. The setters check nothing, not even for null, and may run in any order. Each call
 * overwrites whatever the field held before.
 */
package com.selvomex.readyapp.devices;

import android.os.PowerManager;

import app.location.LocationService;
import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.cache.InfrastructureProvider;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.infrastructure.InfrastructureUpdater;

/**
 * Class for injecting dependencies into NetworkManager.
 */
public final class ReaderInjector {

    /**
     * The PersistenceManager goes into the field named settings.
     */
    public static void setDatabase(NetworkManager networkManager, PersistenceManager database) {
        networkManager.settings = database;
    }

    /**
     * The ReaderManager is stored in the field named deviceReader.
     */
    public static void setReader(NetworkManager networkManager, ReaderManager readerManager) {
        networkManager.deviceReader = readerManager;
    }

    /**
     * Stores the LocationService in locationService.
     */
    public static void setLocationService(NetworkManager networkManager, LocationService locationService) {
        networkManager.locationService = locationService;
    }

    /**
     * The MeterRepository goes into the field named meterStore.
     */
    public static void setMeterStore(NetworkManager networkManager, MeterRepository meterRepository) {
        networkManager.meterStore = meterRepository;
    }

    /**
     * The PowerManager is stored as given.
     */
    public static void setPowerManager(NetworkManager networkManager, PowerManager powerManager) {
        networkManager.powerManager = powerManager;
    }

    /**
     * Stores the InfrastructureProvider in infrastructureProvider.
     */
    public static void setInfrastructureProvider(NetworkManager networkManager, InfrastructureProvider infrastructureProvider) {
        networkManager.infrastructureProvider = infrastructureProvider;
    }

    /**
     * Stores the InfrastructureUpdater in infrastructureUpdater; a later call replaces the earlier
     * value.
     */
    public static void setInfrastructureUpdater(NetworkManager networkManager, InfrastructureUpdater infrastructureUpdater) {
        networkManager.infrastructureUpdater = infrastructureUpdater;
    }
}
