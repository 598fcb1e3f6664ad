/*
 * Shows the meters of the active order as clustered Google Maps markers and passes the fragment
 * lifecycle on to the embedded MapView. onStart creates the MapView from any saved bundle, and
 * initMapView waits for the map asynchronously. setupMap then builds the cluster manager, renderer
 * and listeners before loading the markers. addMarker only stores items in the markers table,
 * while the other marker calls change that table or the hiddenMarkers set and then rebuild the
 * clusters through refreshMarkers, which also runs whenever the camera stops moving.
 */
package com.selvomex.readyapp.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterManager;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.ui.clustering.MeterClusterItem;
import com.selvomex.readyapp.ui.clustering.MeterClusterRenderer;
import com.selvomex.readyapp.ui.clustering.MeterClusterUpdater;

import app.util.AppLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * Google Maps version of the reading map: the meters of the active order are clustered map markers,
 * kept by meter id. Hidden markers stay in the table but are left out of the clusters.
 */
public class DefaultMeterReadingMapFragment extends MeterReadingMapFragment {

    private static final String TAG = "DefaultMeterReadingMap";

    /** Zoom of a map whose camera has not been moved yet. */
    private static final float DEFAULT_ZOOM = 2.0f;

    /**
     * The MapView keeps its own state bundle nested under this key inside the fragment's saved
     * state, so onStart can hand it back to MapView.onCreate.
     */
    private static final String MAP_VIEW_STATE_KEY = "mapViewSaveState";

    private GoogleMap googleMap;
    private MapView mapView;
    private ClusterManager<MeterClusterItem> clusterManager;
    private MeterClusterUpdater clusterUpdater;

    /**
     * Items keyed by meter id. A Hashtable is used because addMarker fills it on the marker load
     * thread while refreshMarkers reads it on the main thread; a put with an existing id replaces
     * the earlier item.
     */
    private final Hashtable<String, MeterClusterItem> markers = new Hashtable<>();
    /**
     * A marker is drawn only while its id is in markers and not in this set; hideMarker adds only
     * ids that are already stored.
     */
    private final Set<String> hiddenMarkers = Collections.synchronizedSet(new HashSet<String>());

    @Override
    public void onStart() {
        super.onStart();
        // mapView is assigned only here, which is why the later lifecycle callbacks check it for
        // null before forwarding.
        mapView = (MapView) mapFragment.getRootView();

        Bundle mapViewState = null;
        if (savedState != null) {
            mapViewState = savedState.getBundle(MAP_VIEW_STATE_KEY);
        }
        // MapView.onCreate must run before its other lifecycle calls and before getMapAsync; on a
        // first start the bundle is null.
        mapView.onCreate(mapViewState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mapView != null) {
            // The MapView writes into a bundle that starts as a copy of outState, and that bundle
            // is then stored under MAP_VIEW_STATE_KEY for onStart to read back.
            Bundle mapViewState = new Bundle(outState);
            mapView.onSaveInstanceState(mapViewState);
            outState.putBundle(MAP_VIEW_STATE_KEY, mapViewState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        if (mapView != null) {
            mapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mapView != null) {
            mapView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        if (mapView != null) {
            mapView.onLowMemory();
        }
        super.onLowMemory();
    }

    @Override
    protected void prepareMap() {
        if (mapView != null) {
            // The MapView draws nothing until it receives onResume.
            mapView.onResume();
        }
    }

    @Override
    protected void initMapView() {
        // Until this callback runs googleMap stays null, so isMapReady is false, moveCamera does
        // nothing and refreshMarkers returns early.
        mapView.getMapAsync(map -> {
            googleMap = map;
            setupMap();
        });
    }

    private boolean hasLocationPermission() {
        // Either a fine or a coarse location grant is enough to turn on the my-location layer.
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void setupMap() {
        if (hasLocationPermission()) {
            googleMap.setMyLocationEnabled(true);
        }
        // The own-position dot is shown, but the built-in button that recentres on it is hidden.
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);

        try {
            // setMapStyle returns false when the style JSON cannot be parsed, and a missing raw
            // resource throws instead; both cases are only logged and the default style stays.
            if (!googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.style_json))) {
                AppLog.logVerbose(TAG, "Style parsing failed.");
            }
        } catch (Resources.NotFoundException e) {
            AppLog.logError(TAG, "Can't find style. Error: ", e);
        }

        // A tap on the map shows the action bar again and hides it after the usual delay.
        googleMap.setOnMapClickListener(latLng -> {
            showActionBar();
            hideActionBarDelayed(handler);
        });

        // The cluster manager has to exist before the updater and the renderer, because both take
        // it as an argument.
        clusterManager = new ClusterManager<>(getContext(), googleMap);
        clusterUpdater = new MeterClusterUpdater(googleMap, clusterManager, markerFilter);

        MeterClusterRenderer renderer = new MeterClusterRenderer(getContext(), googleMap, clusterManager);
        // Groups of fewer than 20 nearby meters are drawn as single markers rather than as a
        // cluster.
        renderer.setMinClusterSize(20);
        clusterManager.setRenderer(renderer);

        // Marker taps go to the cluster manager, and info windows go to its MarkerManager, which
        // hands markers of the collection to the adapter set just below.
        googleMap.setOnMarkerClickListener(clusterManager);
        googleMap.setInfoWindowAdapter(clusterManager.getMarkerManager());
        clusterManager.getMarkerCollection().setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                // Returning null keeps the default window frame, so only getInfoContents supplies
                // the inside.
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                View contents = getLayoutInflater().inflate(R.layout.infowindow_reading_marker, null);
                ((TextView) contents.findViewById(R.id.infowindow_meter_title)).setText(marker.getTitle());
                ((TextView) contents.findViewById(R.id.infowindow_meter_body)).setText(marker.getSnippet());
                return contents;
            }
        });
        // The clusters are rebuilt each time the camera stops, so grouping follows zoom and pan.
        googleMap.setOnCameraIdleListener(this::refreshMarkers);

        // Markers are loaded only now, once the map, the clusters and the listeners all exist.
        loadMarkers();
    }

    /**
     * Puts the visible markers back into the clusters. Runs on the main thread only.
     */
    private void refreshMarkers() {
        // Markers stored before the map is ready are kept and are drawn by the first refresh after
        // setup.
        if (googleMap == null || clusterUpdater == null) {
            return;
        }
        ArrayList<MeterClusterItem> visible = new ArrayList<>();
        // The values are copied first so that puts from the load thread cannot disturb the loop.
        for (MeterClusterItem item : new ArrayList<>(markers.values())) {
            if (!hiddenMarkers.contains(item.getSerialNumber())) {
                visible.add(item);
            }
        }
        clusterUpdater.updateClusters(visible, true);
    }

    @Override
    protected void detachMapListeners() {
        // This uses the same permission guard as setupMap, since the my-location call needs a
        // location grant.
        if (hasLocationPermission()) {
            googleMap.setMyLocationEnabled(false);
        }
        googleMap.setOnCameraIdleListener(null);
        googleMap.setOnMarkerClickListener(null);
        googleMap.setOnMapClickListener(null);
    }

    @Override
    protected void onMarkersLoaded() {
        refreshMarkers();
    }

    @Override
    protected float getDefaultZoom() {
        return DEFAULT_ZOOM;
    }

    @Override
    protected boolean isMapReady() {
        return googleMap != null;
    }

    @Override
    protected float getCurrentZoom() {
        // googleMap must already be set here; callers check isMapReady first.
        return googleMap.getCameraPosition().zoom;
    }

    @Override
    protected void moveCamera(double lat, double lon, float zoom) {
        if (isMapReady()) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), zoom));
        }
    }

    @Override
    protected void showLocation(float bearing, double lat, double lon, float currentZoom, float accuracy) {
        // The camera keeps the given zoom but recentres on the position and turns to the bearing,
        // animated rather than jumped.
        CameraPosition position = new CameraPosition.Builder()
                .target(new LatLng(lat, lon))
                .zoom(currentZoom)
                .bearing(bearing)
                .build();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
    }

    /**
     * Called on the marker load thread: the item is only stored, onMarkersLoaded puts it on the map.
     * Meters that cannot be read now get the greyed icon.
     */
    @Override
    protected void addMarker(String id, String consumptionType, String manufacturerDevice, String internalMeterType, double latitude, double longitude, String layerName, boolean hasInfoCode, boolean isReadable) {
        BitmapDescriptor icon;
        // An info code takes precedence over readability: a readable meter that has an info code
        // still gets the info-code marker.
        if (hasInfoCode) {
            icon = contextMarkerIconCache.getInfoCodeMarker();
        } else if (isReadable) {
            icon = contextMarkerIconCache.getMeterIcon(consumptionType, manufacturerDevice, internalMeterType);
        } else {
            icon = contextMarkerIconCache.getGreyedMeterIcon(consumptionType, manufacturerDevice, internalMeterType);
        }
        MeterClusterItem item = new MeterClusterItem(id, isReadable, new LatLng(latitude, longitude), id, layerName,
                consumptionType, manufacturerDevice, internalMeterType, icon, 0.0f);
        // Re-adding an id replaces its item and clears any hiding, so the meter becomes visible at
        // the next refresh.
        markers.put(id, item);
        hiddenMarkers.remove(id);
    }

    @Override
    protected void showInvisibleInfo(String id, String infoCode) {
        MeterClusterItem item = markers.get(id);
        if (item == null) {
            return;
        }
        // A new item replaces the stored one, keeping its position, title and meter data but
        // carrying the info code and the read-info-code icon.
        MeterClusterItem info = new MeterClusterItem(id, item.isEnabled(), item.getPosition(), item.getTitle(), infoCode,
                item.getConsumptionType(), item.getManufacturerDevice(), item.getMeterModel(), contextMarkerIconCache.getReadInfoCodeMarker(), 1.0f);
        markers.put(id, info);
        hiddenMarkers.remove(id);
        // Unlike addMarker, this redraws straight away.
        refreshMarkers();
    }

    @Override
    protected void removeMarker(String id) {
        // An unknown id changes nothing and triggers no redraw.
        if (markers.remove(id) != null) {
            hiddenMarkers.remove(id);
            refreshMarkers();
        }
    }

    @Override
    protected void showInfoCode(String meterId) {
        MeterClusterItem item = markers.get(meterId);
        if (item != null) {
            // The icon is changed on the stored item itself, so a refresh is needed for the map to
            // show it.
            item.setIcon(contextMarkerIconCache.getInfoCodeMarker());
            hiddenMarkers.remove(meterId);
            refreshMarkers();
        }
    }

    @Override
    protected void showMarker(String meterId) {
        // Set.remove returns true only if the id was hidden, so a second showMarker call for the
        // same meter does not redraw.
        if (markers.containsKey(meterId) && hiddenMarkers.remove(meterId)) {
            refreshMarkers();
        }
    }

    @Override
    protected void hideMarker(String meterId) {
        // Set.add returns false for an id that is already hidden, so repeated hides redraw only
        // once.
        if (markers.containsKey(meterId) && hiddenMarkers.add(meterId)) {
            refreshMarkers();
        }
    }

    @Override
    protected void resetMarker(String meterId) {
        MeterClusterItem item = markers.get(meterId);
        if (item != null) {
            // The icon is chosen as in addMarker from the enabled flag, but any info-code icon is
            // dropped.
            item.setIcon(item.isEnabled()
                    ? contextMarkerIconCache.getMeterIcon(item.getConsumptionType(), item.getManufacturerDevice(), item.getMeterModel())
                    : contextMarkerIconCache.getGreyedMeterIcon(item.getConsumptionType(), item.getManufacturerDevice(), item.getMeterModel()));
            hiddenMarkers.remove(meterId);
            refreshMarkers();
        }
    }

    @Override
    protected boolean hasMarker(String meterId) {
        // True only when the meter is stored and not hidden.
        return markers.containsKey(meterId) && !hiddenMarkers.contains(meterId);
    }
}
