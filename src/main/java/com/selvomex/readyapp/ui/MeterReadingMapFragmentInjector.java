/*
 * Holds one static setter per dependency of MeterReadingMapFragment, each writing its argument
 * straight into the matching package-private field of the given fragment. The class sits in the
 * fragment's package because that is what lets it reach those fields. No setter checks for null or
 * for a value that is already set, so the last call for a field wins. None of the setters depends
 * on another, and they can be called in any order.
 */
package com.selvomex.readyapp.ui;

import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.orderexecution.OrderExecutionManager;
import com.selvomex.readyapp.ui.map.ContextMarkerIconCache;
import com.selvomex.readyapp.ui.map.MarkerFilter;

import app.location.LocationService;

/**
 * Static setters that each assign one dependency to a MeterReadingMapFragment field.
 */
public final class MeterReadingMapFragmentInjector {
    /**
     * Parameter names match the field names, but some of them differ from their types: the
     * ReaderManager goes into connectionChecker and the LocationService into locationProvider.
     */
    public static void setMeterRepository(final MeterReadingMapFragment instance, final MeterRepository meterRepository) {
        instance.meterRepository = meterRepository;
    }

    public static void setConnectionChecker(final MeterReadingMapFragment instance, final ReaderManager connectionChecker) {
        instance.connectionChecker = connectionChecker;
    }

    public static void setLocationProvider(final MeterReadingMapFragment instance, final LocationService locationProvider) {
        instance.locationProvider = locationProvider;
    }

    public static void setContextMarkerIconCache(final MeterReadingMapFragment instance, final ContextMarkerIconCache contextMarkerIconCache) {
        instance.contextMarkerIconCache = contextMarkerIconCache;
    }

    public static void setMarkerFilter(final MeterReadingMapFragment instance, final MarkerFilter markerFilter) {
        instance.markerFilter = markerFilter;
    }

    public static void setPreferences(final MeterReadingMapFragment instance, final PersistenceManager preferences) {
        instance.preferences = preferences;
    }

    public static void setOrderManager(final MeterReadingMapFragment instance, final OrderExecutionManager orderManager) {
        instance.orderManager = orderManager;
    }
}
