/*
 * Each static method writes one dependency into the matching public field of an
 * OrderBulkMapFragment and does nothing else with it. The fragment reads these fields from its
 * lifecycle methods, such as onResume and onPause.
 */
package com.selvomex.readyapp.ui.order;

import app.location.LocationService;
import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.order.OrderManager;
import com.selvomex.readyapp.ui.map.ContextMarkerIconCache;
import com.selvomex.readyapp.ui.map.MarkerFilter;

public final class OrderBulkMapFragmentInjector {

    public static void injectOrderManager(OrderBulkMapFragment owner, OrderManager injectedValue) {
        // onPause, onResume and the marker loader call the order manager without null checks.
        owner.orderManager = injectedValue;
    }

    public static void injectPreferences(OrderBulkMapFragment owner, PersistenceManager injectedValue) {
        // This store holds the last zoom level and the auto-zoom flag that the fragment saves and
        // restores.
        owner.preferences = injectedValue;
    }

    public static void injectLocationProvider(OrderBulkMapFragment owner, LocationService injectedValue) {
        // onPause and centerOnCurrentLocation use the location provider without a null check.
        owner.locationProvider = injectedValue;
    }

    public static void injectReaderManager(OrderBulkMapFragment owner, ReaderManager injectedValue) {
        owner.readerManager = injectedValue;
    }

    public static void injectMarkerFilter(OrderBulkMapFragment owner, MarkerFilter injectedValue) {
        owner.markerFilter = injectedValue;
    }

    public static void injectMarkerIconCache(OrderBulkMapFragment owner, ContextMarkerIconCache injectedValue) {
        owner.markerIconCache = injectedValue;
    }
}
