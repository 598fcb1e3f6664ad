/*
 * Shows an order's meters as map markers and keeps them in step with the order's progress, while
 * subclasses draw the map through abstract hooks such as addMeterMarker, removeMarker and
 * moveCamera. onResume registers the order listener, prepares the map and calls loadMeters when
 * meters are pending. loadMarkers centers the camera and starts a MarkerLoadTask, which reads
 * meters on a background thread and publishes them one at a time to the main thread, where the
 * markers are added. After a load, cleanUpMarkers removes markers of done meters and may tell the
 * host through OrderBulkMapListener that the content changed. onPause cancels the task, detaches
 * listeners and saves the zoom level; the zoom level and the auto-zoom flag persist through the
 * injected preferences.
 */
package com.selvomex.readyapp.ui.order;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.order.OrderManager;
import com.selvomex.readyapp.callbacks.UiCallback;
import com.selvomex.readyapp.order.status.OrderMeter;
import com.selvomex.readyapp.ui.MapComponentFragment;
import com.selvomex.readyapp.ui.map.ContextMarkerIconCache;
import com.selvomex.readyapp.ui.map.InfoTextBuilder;
import com.selvomex.readyapp.ui.map.MarkerFilter;
import app.location.LocationCallback;
import app.location.LocationService;
import app.util.AppLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Subclasses supply the map hooks, and the host context must implement OrderBulkMapListener.
 */
public abstract class OrderBulkMapFragment extends Fragment {

    private static final String LOG_TAG = "OrderBulkMapFragment";

    private ProgressBar addMetersProgressBar;
    private LinearLayout addingMarkersContainer;

    /**
     * Latest load task; each loadMarkers call that starts a load replaces it, and onPause cancels
     * it.
     */
    private MarkerLoadTask markerLoadTask;
    /**
     * True from onPreExecute until onPostExecute or onCancelled; needsMarkerCleanup returns false
     * while it is set.
     */
    private boolean markersLoading = false;
    /**
     * Set on the background thread only after a load runs to its end without cancellation; once it
     * is true, loadMarkers skips loading and only runs cleanUpMarkers.
     */
    public boolean markersLoaded = false;
    public boolean autoZoomEnabled;
    private LocationCallback locationListener;

    protected Bundle savedInstanceState;
    /**
     * Camera zoom used by centerOnCurrentLocation; onResume overwrites it with the saved value.
     */
    protected int zoomLevel = 17;

    public OrderManager orderManager;

    public LocationService locationProvider;

    public ContextMarkerIconCache markerIconCache;

    public MarkerFilter markerFilter;

    public ReaderManager readerManager;

    public PersistenceManager preferences;

    protected MapComponentFragment mapFragment;
    /**
     * Serials of markers placed on the map; recreated by each load, filled in onProgressUpdate
     * only while the map is ready, and pruned by cleanUpMarkers. It is null until the first load
     * runs.
     */
    private HashSet<String> addedMeterIds;
    private OrderBulkMapListener mapListener;
    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that created
     * the fragment.
     */
    protected Handler handler = new Handler();

    /**
     * Routes order events to marker operations: onMeterStarted selects a marker, onMeterFailed highlights
     * one and onMeterDone removes one. The other callbacks are ignored.
     */
    UiCallback orderListener = new UiCallback() {

        @Override
        public void onOrderFinished() {
            // Do nothing
        }

        @Override
        public void onMeterStarted(String meterSerial) {
            selectMarker(meterSerial);
        }

        @Override
        public void onMeterFailed(String meterSerial) {
            highlightMarker(meterSerial);
        }

        @Override
        public void onMeterDone(String meterSerial) {
            removeMarker(meterSerial);
        }

        @Override
        public void onOrderLoaded(boolean success) {
            // Do nothing
        }

        @Override
        public void onProgress(boolean indeterminate, int progress, int total) {
            // Do nothing
        }

        @Override
        public void onMeterRetryable(String meterSerial) {

        }
    };

    /**
     * The hosting context must implement this. onAttach enforces it.
     */
    interface OrderBulkMapListener {
        void onMapContentChanged();
        void onShowListRequested();
    }

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

    @Override
	public void onDestroy() {
		super.onDestroy();
	}

    @Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
    public void onDetach() {
        super.onDetach();
        // After this, onOptionsItemSelected and cleanUpMarkers must not run, because both call mapListener
        // without a null check.
        mapListener = null;
    }

    @Override
    public void onPause() {
        // Unregistered so that order events no longer change markers while paused; onResume adds
        // it again.
        orderManager.removeListener(orderListener);
        updateActionBar();

        // Any failure here is only logged, so super.onPause() below is always reached.
        try {
            // Kill the loading markers thread
            if (markerLoadTask != null) {
                // With true the worker thread is interrupted: a pending Thread.sleep throws, the
                // empty catch swallows it, and the isCancelled check ends the loop. onCancelled
                // then runs instead of onPostExecute.
                markerLoadTask.cancel(true);
            }

            locationProvider.removeCallback(locationListener);
            locationListener = null;

            // The zoom is saved only when the map is ready, and the float is truncated, so 16.8 is
            // stored as 16.
            if (isMapReady()) {
                preferences.setInt(
                        "last_used_zoom_level",
                        (int) getMapZoom());

                detachMapListeners();
            }
        } catch (Exception e) {
            AppLog.logInfo(LOG_TAG, "Exception while pausing map fragment: " + e);
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Order events reach the markers only between this call and onPause.
        orderManager.addListener(orderListener);

        prepareMap();
        updateActionBar();
        // Hides the action bar 5 seconds after each resume; updateActionBar has just shown it.
        scheduleMapClickAction(handler);
        // Calls loadMeters only when the order still has pending meters.
        reloadMarkersIfNeeded();

        // Same key and default that onPause() and the field initializer use.
        zoomLevel = preferences.getIntOrDefault(
                "last_used_zoom_level",
                17);

        autoZoomEnabled = preferences.getBooleanOrDefault(
                "bulk_order_auto_zoom_enabled",
                true);
    }

    abstract protected boolean isMapReady();

    abstract protected void prepareMap();

    abstract protected void detachMapListeners();

    abstract protected void loadMeters();

    abstract protected void addMeterMarker(String meterSerial, String consumptionType, String manufacturerDevice, String meterModel, double latitude, double longitude, String description);

    abstract protected void removeMarker(String meterSerial);

    abstract protected void highlightMarker(String meterSerial);

    abstract protected void selectMarker(String meterSerial);

    abstract protected void moveCamera(double latitude, double longitude, int zoomLevel);

    abstract protected float getMapZoom();

    /**
     * Shows the hosting activity's action bar if it is hidden.
     */
    protected void updateActionBar() {
        if (getActivity() != null && !((AppCompatActivity) getActivity()).getSupportActionBar().isShowing()) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // show_list_view hands control to the host and then returns the superclass result;
        // toggle_autozoom consumes the event.
        switch (menuItem.getItemId()) {
            case R.id.show_list_view:
                mapListener.onShowListRequested();
                break;
            case R.id.toggle_autozoom:
                // The check mark is flipped here because Android does not toggle a checkable menu
                // item on selection.
                menuItem.setChecked(!menuItem.isChecked());
                autoZoomEnabled = menuItem.isChecked();
                // Persisted under the key that onResume() reads back on the next resume.
                preferences.setBoolean(
                        "bulk_order_auto_zoom_enabled",
                        autoZoomEnabled);
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        ((App) getContext().getApplicationContext()).getAppDatabase().inject(this);

        FragmentManager mgr = getChildFragmentManager();
        // After recreation the child fragment manager already holds the map fragment, so it is
        // reused and no second one is added.
        mapFragment = (MapComponentFragment) mgr.findFragmentById(R.id.fragment_map_component);
        if (mapFragment == null) {
            mapFragment = new MapComponentFragment();

            FragmentTransaction t = mgr.beginTransaction();
            t.replace(R.id.fragment_map_component, mapFragment);
            t.commit();
        }
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The marker loader shows addingMarkersContainer and advances addMetersProgressBar while
        // it runs.
        View result = inflater.inflate(R.layout.fragment_bulk_order_map, container, false);

        addingMarkersContainer = (LinearLayout) result.findViewById(R.id.addingMarkersContainer);
        addMetersProgressBar = (ProgressBar) result.findViewById(R.id.progressBarAddMeters);

        return result;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_orders_bulk_map, menu);
        // The check mark mirrors the current flag, and the toggle item keeps the two in step.
        menu.findItem(R.id.toggle_autozoom).setChecked(autoZoomEnabled);
    }

    /**
     * Runs once, 5000 ms after posting. By then the fragment may be detached, hence the isAdded() and
     * getActivity() checks. Exceptions are logged so they never reach the Handler's looper.
     */
    protected void scheduleMapClickAction(Handler handler) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (OrderBulkMapFragment.this.isAdded() && getActivity() != null) {
                        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
                    }
                } catch (Exception e) {
                    AppLog.logError(LOG_TAG, "Error in onMapClick", e);
                }
            }
        }, 5000L);
    }

	/**
	 * Get location and load markers if necessary
	 */
	protected void loadMarkers() {
        // A new task is created on each load because an AsyncTask instance can be executed only
        // once.
        if (!markersLoaded) {
            // The camera moves before loading starts, at the current zoomLevel.
            centerOnCurrentLocation();
            markerLoadTask = new MarkerLoadTask();
            markerLoadTask.execute();
        } else {
            // When markers are already loaded, they are only reconciled with the current order
            // state.
            cleanUpMarkers();
        }
	}

    /**
     * Called on the main thread after a load finishes without cancellation, once cleanUpMarkers
     * has run.
     */
    protected abstract void onMarkersLoaded();

	private class MarkerLoadTask extends AsyncTask<Void, MarkerData, Integer> {

        /**
         * Counts for the progress bar; onPreExecute resets both.
         */
        int totalMeters = 0;
        int loadedMeters = 0;
        @Override
        protected Integer doInBackground(Void... params) {
            AppLog.logInfo(LOG_TAG, "Fetch and add markers started");

            int totalAdded = 0;
            // When no meters are finished, nothing is published, but markersLoaded is still set to
            // true.
            if (orderManager.getFinishedCount() > 0) {
                // Each failed meter becomes one MarkerData, highlighted when the meter looked up
                // again by its serial reports isFailed.
                List<OrderMeter> orderMeters = orderManager.getFailedMeters();

                totalMeters = orderMeters.size();
                addedMeterIds = new HashSet<>(totalMeters);

                for (OrderMeter orderMeter : orderMeters) {
                    OrderMeter meter = orderManager.getMeter(orderMeter.serialNumber);
                    MarkerData data = new MarkerData(orderMeter, meter.isFailed());

                    // publishProgress hands the item to onProgressUpdate on the main thread, where
                    // the marker is added.
                    publishProgress(data);
                    totalAdded++;

                    try {
                        // Pauses 2 ms between items; the interrupt from cancel(true) lands here
                        // and is ignored.
                        Thread.sleep(2);
                    } catch (Exception ignored){}

                    // Interrupt the loop and exit cleanly if the AsyncTask has been cancelled
                    if (isCancelled()) {
                        return totalAdded;
                    }

                }
            }

            // Skipped when the loop returns early on cancellation, so the next loadMarkers call
            // loads again.
            markersLoaded = true;
            return totalAdded;
        }

		@Override
		protected void onCancelled() {
            // Runs instead of onPostExecute after a cancel, so neither cleanup nor onMarkersLoaded
            // happens.
            markersLoading = false;

            if (addingMarkersContainer != null) {
                addingMarkersContainer.setVisibility(LinearLayout.GONE);
            }

			super.onCancelled();
		}
		
		@Override
		protected void onPreExecute() {
            markersLoading = true;
            totalMeters = 0;
            loadedMeters = 0;
            if (addingMarkersContainer != null) {
                addingMarkersContainer.setVisibility(LinearLayout.VISIBLE);
            }
		}

        @Override
        protected void onProgressUpdate(MarkerData... markerData_array) {
            // Counted even when the map is not ready, so the bar can jump past skipped items.
            ++loadedMeters;
            // Items that arrive before the map is ready are dropped rather than queued, and they
            // are not added to addedMeterIds.
            if (isMapReady()) {
                MarkerData markerData = markerData_array[0];
                addedMeterIds.add(markerData.meterId);
                // Arguments are matched by position. The MarkerData field names match the
                // parameter names they fill.
                addMeterMarker(markerData.meterId, markerData.consumptionType, markerData.manufacturerDevice, markerData.meterModel, markerData.latitude, markerData.longitude, markerData.description);

                if (markerData.highlight) {
                    highlightMarker(markerData.meterId);
                }
                addMetersProgressBar.setProgress(loadedMeters);
                addMetersProgressBar.setMax(totalMeters);
            }
        }
		
		@Override
		protected void onPostExecute(Integer result) {
            if (addingMarkersContainer != null) {
                addingMarkersContainer.setVisibility(LinearLayout.GONE);
            }

            // The focused meter is selected first, then cleanUpMarkers may remove done meters, and
            // only then are subclasses told that loading ended.
            notifySelectedMeter();
            // Cleared before cleanUpMarkers so that needsMarkerCleanup can return true.
            markersLoading = false;

            cleanUpMarkers();

            onMarkersLoaded();
		}

        private void notifySelectedMeter() {
            // The meter the order manager has in focus, or null when there is none.
            OrderMeter selectedMeter = orderManager.getDeviceInFocus();
            if (selectedMeter != null) {
                selectMarker(selectedMeter.serialNumber);
            }
        }
	}

    private void cleanUpMarkers() {
        AppLog.logInfo(LOG_TAG, "cleanUpMarkers");

        int remainingMeters = orderManager.getFinishedCount();

        // Remove markers from the map for any done meters if # of markers > # of meters
        if (addedMeterIds != null && addedMeterIds.size() > remainingMeters) {
            // Example: 5 markers and 3 finished meters give 2 to remove; the loop stops after
            // removing 2 done meters, or earlier when the set runs out.
            int numberOfMarkersToRemove = addedMeterIds.size() - remainingMeters;
            List<String> removedMarkers = new ArrayList<>();

            // Removals are collected and applied after the loop, because removing from a HashSet
            // while iterating over it throws ConcurrentModificationException.
            for (String meterSerial : addedMeterIds) {
                // The result is dereferenced directly, so every serial in addedMeterIds must still
                // be known to the order manager.
                OrderMeter meter = orderManager.getMeter(meterSerial);

                if (meter.isDone()) {
                    removeMarker(meterSerial);
                    removedMarkers.add(meterSerial);
                    numberOfMarkersToRemove--;
                }

                if (numberOfMarkersToRemove <= 0) {
                    break;
                }
            }

            for (String markerSerial : removedMarkers) {
                addedMeterIds.remove(markerSerial);
            }
        }

        // The host is notified only when no cleanup is needed and meters are still pending.
        if (!needsMarkerCleanup()) {
            if (orderManager.getPendingCount() > 0) {
                mapListener.onMapContentChanged();
            }
        }
    }

    private boolean needsMarkerCleanup() {
        // True only when no load is running, markers exist and the order has done or retryable meters.
        boolean markersOutOfSync = !markersLoading
                && addedMeterIds != null
                && addedMeterIds.size() > 0
                && orderManager.getActiveCount() > 0;

        return markersOutOfSync;
    }
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception to remind the developer
        if (!(context instanceof OrderBulkMapListener)) {
        	// Thrown during attach, before mapListener is stored.
        	throw new RuntimeException(context.toString() + " must implement OrderBulkMapListener");
        }
        
        mapListener = (OrderBulkMapListener) context;
	}
	
	private void centerOnCurrentLocation() {
        // The best known location, or null when none is available, in which case the camera stays
        // where it is.
        Location mLastLocation = locationProvider.getBestLocation();
		if (mLastLocation != null) {
			moveCamera(mLastLocation.getLatitude(), mLastLocation.getLongitude(), zoomLevel);
			
		} else {
			AppLog.logInfo(LOG_TAG, "Map initiated with unknown location.");
		}
	}
	
	private static class MarkerData {
        protected String meterId;
        protected final String consumptionType;
        protected final String manufacturerDevice;
        protected final String meterModel;
		protected String description;
		protected final double latitude;
		protected final double longitude;
        boolean highlight;
		
		/**
		 * All display data is built on the loader thread, so onProgressUpdate only passes fields
		 * on.
		 */
		MarkerData(OrderMeter meter, boolean highlightMarker) {
            meterId = meter.serialNumber;

			InfoTextBuilder textBuilder = new InfoTextBuilder();
			OrderMeter.MeterData2 fields = meter.meterData;
            description = textBuilder.buildDescription(
                    fields.address,
                    fields.addressSuffix,
                    fields.stateAbbreviation,
                    fields.postalCode,
                    fields.city,
                    meter.meterType,
                    meter.note);

            // Coordinates are stored as strings; Double.parseDouble throws NumberFormatException
            // for text that is not a number.
            latitude = Double.parseDouble(meter.meterData.latitude);
            longitude = Double.parseDouble(meter.meterData.longitude);

            highlight = highlightMarker;

            consumptionType = meter.consumptionType;
            manufacturerDevice = meter.manufacturerDevice;
            meterModel = meter.internalMeterType;
		}
	}

    private void reloadMarkersIfNeeded() {
        // Called from onResume; with no pending meters, loadMeters is not called.
        int pendingCount = orderManager.getPendingCount();

        if (pendingCount > 0) {
            loadMeters();
        }
    }
}
