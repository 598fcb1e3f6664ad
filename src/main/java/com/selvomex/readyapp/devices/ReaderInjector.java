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
     * Each setter writes one non-private NetworkManager field without checks; this one stores the
     * PersistenceManager in settings.
     */
    public static void setDatabase(NetworkManager networkManager, PersistenceManager database) {
        networkManager.settings = database;
    }

    public static void setReader(NetworkManager networkManager, ReaderManager readerManager) {
        networkManager.deviceReader = readerManager;
    }

    /**
     * Stores the LocationService in deviceInfo.
     */
    public static void setLogger(NetworkManager networkManager, LocationService locationService) {
        networkManager.deviceInfo = locationService;
    }

    /**
     * Stores the MeterRepository in meterStore.
     */
    public static void setSettings(NetworkManager networkManager, MeterRepository meterRepository) {
        networkManager.meterStore = meterRepository;
    }

    public static void setPowerManager(NetworkManager networkManager, PowerManager powerManager) {
        networkManager.powerManager = powerManager;
    }

    /**
     * Stores the InfrastructureProvider in radioStore.
     */
    public static void setScanner(NetworkManager networkManager, InfrastructureProvider infrastructureProvider) {
        networkManager.radioStore = infrastructureProvider;
    }

    /**
     * Stores the InfrastructureUpdater in deviceRepository; a later call replaces the earlier
     * value.
     */
    public static void setInfrastructureUpdater(NetworkManager networkManager, InfrastructureUpdater infrastructureUpdater) {
        networkManager.deviceRepository = infrastructureUpdater;
    }
}
