/*
 * Google Maps implementation of the bulk order map. The superclass drives loading and selection
 * through hook methods, and this class maps them onto a MapView, a ClusterManager and a table of
 * markers keyed by meter id. onStart binds the MapView and restores its state. loadMeters requests
 * the map asynchronously, and only once it is ready does setUpMap install listeners, clustering
 * and styling and then load markers. refreshMarkers hands the table's items to the cluster updater
 * whenever the camera stops or a marker changes.
 */
package com.selvomex.readyapp.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.ui.clustering.MeterClusterItem;
import com.selvomex.readyapp.ui.clustering.MeterClusterRenderer;
import com.selvomex.readyapp.ui.clustering.MeterClusterUpdater;

import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import app.util.AppLog;

import java.util.Hashtable;

public class OrderBulkMapFragment extends com.selvomex.readyapp.ui.order.OrderBulkMapFragment {

    /**
     * Null until onMapReady. isMapReady reports this, while getMapZoom, moveCamera and
     * detachMapListeners use it without a check.
     */
    private GoogleMap googleMap;
    private ClusterManager<MeterClusterItem> clusterManager;
    private MapView mapView;
    private MeterClusterUpdater markerRenderer;


    /**
     * Maps each meter id to its cluster item and mirrors the items in clusterManager, so icons can
     * be swapped and items removed by id.
     */
    private Hashtable<String, MeterClusterItem> markers = new Hashtable<>();

    /**
     * Called from onStart after the superclass. Binds mapView and restores its saved state.
     */
    private void createMapView() {
        //get the map view from mapFragment
        mapView = (MapView) mapFragment.getRootView();

        //Map setup
        Bundle mapViewSavedInstanceState = null;
        // The superclass's savedInstanceState is null on a fresh start, so the map view is then
        // created without saved state.
        if (savedInstanceState != null) {
            mapViewSavedInstanceState = savedInstanceState.getBundle("mapViewSaveState");
        }

        mapView.onCreate(mapViewSavedInstanceState);
    }

    private void setUpMap() {
        // The location layer is enabled when the fine or the coarse location permission is
        // granted.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }

        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                try {
                    updateActionBar();
                    // Exceptions from the superclass click handling are logged, so a failure does
                    // not escape the map callback.
                    scheduleMapClickAction(handler);
                } catch (Exception e) {
                    AppLog.logError("OrderBulkMapFragment", "Error in onMapClick", e);
                }
            }

        });

        googleMap.getUiSettings().setMapToolbarEnabled(false);

        clusterManager = new ClusterManager<MeterClusterItem>(getContext(), googleMap);
        markerRenderer = new MeterClusterUpdater(googleMap, clusterManager, markerFilter);

        // Marker clicks and info windows are routed to the cluster manager and its MarkerManager.
        // The MarkerManager passes each info window request to the adapter of the collection that
        // owns the marker.
        googleMap.setOnMarkerClickListener((GoogleMap.OnMarkerClickListener) clusterManager);
        googleMap.setInfoWindowAdapter((GoogleMap.InfoWindowAdapter) clusterManager.getMarkerManager());
        // Adapter for the collection that holds items drawn individually rather than as clusters.
        clusterManager.getMarkerCollection().setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(final Marker marker) {
                // Each display schedules one marker.hideInfoWindow() call 6000 ms later. Returning null lets
                // the contents callback below supply the view.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        marker.hideInfoWindow();
                    }
                }, 6000);
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                View myContentsView = getLayoutInflater().inflate(R.layout.infowindow_reading_marker, null);

                TextView title = myContentsView.findViewById(R.id.infowindow_meter_title);
                title.setText(marker.getTitle());

                TextView summary = myContentsView.findViewById(R.id.infowindow_meter_body);
                summary.setText(marker.getSnippet());

                return myContentsView;
            }
        });

        // Clusters are recomputed on every camera stop through refreshMarkers, not through the
        // cluster manager's own idle callback.
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                refreshMarkers();
            }
        });


        DefaultClusterRenderer<MeterClusterItem> defaultRenderer = new MeterClusterRenderer(getContext(), googleMap, clusterManager);
        // A group must reach a size of 20 before it is drawn as a single cluster icon; smaller
        // groups show individual markers.
        defaultRenderer.setMinClusterSize(20);
        clusterManager.setRenderer(defaultRenderer);

        applyMapStyle();
        // Loading starts only after markerRenderer exists, so a later onMarkersLoaded refresh
        // finds it set.
        loadMarkers();
    }

    /**
     * A missing style resource is logged and the map keeps its default look. A style that fails to
     * parse is logged at verbose level.
     */
    private void applyMapStyle() {
        try {
            // Customize the styling of the base map using a JSON object defined
            // in a raw resource file.
            boolean success = googleMap.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(
                            getContext(), R.raw.style_json));

            if (!success) {
                AppLog.logVerbose("OrderBulkMapFragment", "Style parsing failed.");
            }
        } catch (Resources.NotFoundException e) {
            AppLog.logError("OrderBulkMapFragment", "Can't find style. Error: ", e);
        }
    }


    private void requestMap() {
        AppLog.logInfo("OrderBulkMapFragment", "Setup map");
        AppLog.logInfo("OrderBulkMapFragment", "Map is null");
        // Cleared before the map becomes ready. Setup continues asynchronously in setUpMap.
        markersLoaded = false;

        ((MapView) mapFragment.getRootView()).getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap googleMap) {
                OrderBulkMapFragment.this.googleMap = googleMap;
                setUpMap();
            }
        });

    }

    /**
     * Does nothing until the map is ready and setUpMap has built markerRenderer. After that, it
     * passes every stored item and the superclass's auto-zoom flag to the updater.
     */
    private void refreshMarkers() {
        if (null != googleMap && null != markerRenderer) {
            markerRenderer.updateClusters(markers.values(), autoZoomEnabled);
        }
    }


    private void saveMapState(Bundle outState) {
        // The map view writes into a copy of outState. The copy is then stored under
        // "mapViewSaveState" for createMapView to read back.
        Bundle mapViewSaveState = new Bundle(outState);

        // mapView must already be bound, so saving state requires onStart to have run.
        mapView.onSaveInstanceState(mapViewSaveState);
        outState.putBundle("mapViewSaveState", mapViewSaveState);
    }

    @Override
    protected void detachMapListeners() {
        // Reverses the location layer and the two listeners set in setUpMap.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(false);
        }
        googleMap.setOnCameraIdleListener(null);
        googleMap.setOnMarkerClickListener(null);
    }

    @Override
    protected void loadMeters() {
        requestMap();
    }

    @Override
    protected void onMarkersLoaded() {
        refreshMarkers();
    }

    @Override
    protected void prepareMap() {
        // MapView needs its host to forward lifecycle calls, and this hook forwards resume.
        mapView.onResume();
    }

    @Override
    protected boolean isMapReady() {
        return null != googleMap;
    }

    @Override
    protected float getMapZoom() {
        // Check isMapReady first, because the camera is read from googleMap.
        return googleMap.getCameraPosition().zoom;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The map state is written into outState before the superclass saves its own entries.
        saveMapState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void removeMarker(String meterId) {
        // Unknown ids are ignored. Otherwise the item leaves both the cluster manager and the
        // table, and the clusters are redrawn.
        if (markers.containsKey(meterId)) {
            clusterManager.removeItem(markers.get(meterId));
            markers.remove(meterId);
            refreshMarkers();
        }
    }

    @Override
    protected void highlightMarker(String meterId) {
        if (markers.containsKey(meterId)) {
            MeterClusterItem marker = markers.get(meterId);

            // updateItem makes the cluster manager redraw the item with its new black icon.
            marker.setIcon(markerIconCache.getBlackMarker());
            clusterManager.updateItem(marker);
            refreshMarkers();
        }
    }

    @Override
    protected void selectMarker(String meterId) {
        if (markers.containsKey(meterId)) {
            MeterClusterItem marker = markers.get(meterId);
            // The selected icon is chosen by consumption type, manufacturer and model, matching
            // the greyed icon the marker started with.
            marker.setIcon(markerIconCache.getGreyedSelectedMeterIcon(marker.getConsumptionType(), marker.getManufacturerDevice(), marker.getMeterModel()));

            clusterManager.updateItem(marker);
            refreshMarkers();
        }
    }

    @Override
    public void onDestroy() {
        // Each forwarded lifecycle call reaches the MapView before the superclass handles it.
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        mapView.onLowMemory();
        super.onLowMemory();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        createMapView();
    }

    @Override
    protected void addMeterMarker(String id, String consumptionType, String manufacturerDevice, String meterModel, double latitude, double longitude, String description) {
        LatLng location = new LatLng(latitude, longitude);


        // No refresh happens here; new items appear once refreshMarkers runs, for example from
        // onMarkersLoaded or a camera stop.
        MeterClusterItem marker = new MeterClusterItem(id, false, location, id, description, consumptionType, manufacturerDevice, meterModel, markerIconCache.getGreyedMeterIcon(consumptionType, manufacturerDevice, meterModel), 0.0f);
        clusterManager.addItem(marker);
        markers.put(id, marker);
    }

    @Override
    protected void moveCamera(double newLat, double newLng, int newZoom) {
        // The integer zoom is widened to float, and the move is immediate rather than animated.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(newLat, newLng), (float) newZoom));
    }
}
