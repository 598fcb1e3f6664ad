/*
 * Shows the active order's readable meters as map markers and keeps them in step with reading
 * progress. On resume, a ReaderCallback is registered with the OrderExecutionManager and
 * ResumeOrderTask loads the active order off the main thread. It then either reports a lost BCU
 * connection or checks network and GPS before the subclass builds its map view. MarkerLoadTask
 * adds one marker per readable meter in the background and shows its progress in the bottom status
 * bar. markersByMeterId is the shared record of markers on the map: the load task rebuilds it, and
 * cleanupMarkers and the reader callbacks trim it. Drawing is left to the abstract methods, and
 * onPause unregisters the listeners, cancels loading and stores the zoom level.
 */
package com.selvomex.readyapp.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.selvomex.androidutils.reader.ConnectDeviceType;
import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.AppConfig;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.error.AppException;
import com.selvomex.readyapp.error.UnsupportedException;
import com.selvomex.readyapp.orderexecution.OrderExecutionListener;
import com.selvomex.readyapp.orderexecution.OrderExecutionManager;
import com.selvomex.readyapp.orderexecution.OrderExecutionSession;
import com.selvomex.readyapp.orderexecution.OrderExecutionUtil;
import com.selvomex.readyapp.orderexecution.OrderMeter;
import com.selvomex.readyapp.ui.dialog.DialogManager;
import com.selvomex.readyapp.ui.dialog.DialogManager.DialogType;
import com.selvomex.readyapp.ui.map.ContextMarkerIconCache;
import com.selvomex.readyapp.ui.map.MarkerFilter;
import com.selvomex.readyapp.ui.selection.MeterSelectionListener;
import com.selvomex.readyapp.util.AndroidUtils;
import com.selvomex.readyapp.util.NetworkUtils;
import com.selvomex.readyapp.cache.MeterRepository;

import app.location.LocationService;
import app.util.AppLog;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.inject.Inject;

/**
 * This is the abstract class for a fragment showing a map with meter markers. It holds the marker bookkeeping,
 * the progress bar shown while loading markers and the bottom status bar.
 */
public abstract class MeterReadingMapFragment extends Fragment {

    private static final String TAG = "MeterReadingMapFragment";

    /**
     * Tag used to find the manual reading bottom sheet in the activity's fragment manager.
     */
    private static final String MANUAL_READING_SHEET_TAG = "ManualReadingBottomSheetDialog";

	//Key constants
    protected static final String LAST_USED_ZOOM_LEVEL_KEY = "last_used_zoom_level";

    /**
	 * Callbacks into the hosting activity
	 */
    private MeterSelectionListener meterReadingListener;
    
    @Inject
    MeterRepository meterRepository;

    /**
     * Used to check the BCU connection before an interrupted order is resumed.
     */
    @Inject
    ReaderManager connectionChecker;
    
    /**
     * Gives the best known location for centering the map and pushes live updates to
     * locationListener between onResume and onPause.
     */
    @Inject
    LocationService locationProvider;

	/** Related to map rendering **/

    @Inject
    ContextMarkerIconCache contextMarkerIconCache;

    @Inject
    MarkerFilter markerFilter;

    /**
     * Stores the last used zoom level as an int, and is also passed to OrderExecutionUtil when
     * looking up the last finished order.
     */
    @Inject
	PersistenceManager preferences;

	/** Related to UI **/
    protected MapComponentFragment		mapFragment;

    
	/** Application specifics **/

    @Inject
	OrderExecutionManager orderManager;

    /**
     * Replaced on every onResume; onPause unregisters through this same field, so it must still
     * hold the instance that was registered.
     */
    private OrderExecutionListener readerCallback;
    /**
     * The most recently started load task, kept so onPause can cancel it.
     */
    private MarkerLoadTask markersTask;
    /**
     * Maps meter id to meter for the markers on the map. It is null until the first MarkerLoadTask
     * runs doInBackground, which replaces it with a new table each time.
     */
    Hashtable<String, OrderMeter> markersByMeterId;
    protected LinearLayout bottomBarStatus;
    private TextView addingMarkersText;
    private ProgressBar progressBar;
    /**
     * True from loadMarkers until the task finishes or is cancelled; while set, cleanupMarkers
     * returns at once and needsMarkerRefresh is false.
     */
    private boolean markersLoading = false;
    /**
     * Cleared before the no-network dialog is shown, so that dialog appears at most once per
     * fragment instance.
     */
    private boolean mobileDataWarningPending = true;


    /**
     * The bundle given to onCreate, kept for subclasses; it is null on first creation.
     */
    protected Bundle savedState;
    
    /**
     * Set in onResume and nulled in onPause, so each resume registers a fresh callback.
     */
    private app.location.LocationCallback locationListener;

	/*
	 * Configure default start zoom level, if no "last-used" is available.
	 */
    protected float zoomLevel = 17;
    /**
     * Bound to the looper of the thread that creates the fragment; used to hide the action bar
     * after a delay.
     */
    protected Handler handler = new Handler();

    protected abstract void detachMapListeners();

    /**
     * Shows the serial of the meter being read, or clears the message when no meter is being read.
     */
    private void updateSubtitle() {
    	if (meterReadingListener != null) {
    		final String currentSerial = orderManager.getCurrentSerial();

    		if (currentSerial != null) {
    			meterReadingListener.showMessage(currentSerial);
			} else {
    			meterReadingListener.onCleared();
			}
    	}
    }

	/**
	 * The network warning does not block setup, but with GPS off initMapView is skipped and only
	 * the GPS dialog is shown. Any exception is logged and swallowed.
	 */
	private void setupMap() {

		try {
			// When offline, the first call shows the dialog; later offline calls skip it because
			// the flag is already cleared.
			if (!NetworkUtils.isNetworkConnected(getContext()) && mobileDataWarningPending) {
				mobileDataWarningPending = false;
				showMobileDataDialog();
			}

			if (!locationProvider.isGpsEnabled()) {
				showGpsDisabledDialog();
			} else {
				initMapView();
			}
		} catch (Exception e) {
			AppLog.logError(TAG, "Error in SetupMap", e);
		}
		
	}

	/**
	 * Uses the stored zoomLevel; with no known location the camera is left where it is.
	 */
	private void centerMapOnLocation() {
		Location location = locationProvider.getBestLocation();
		if (location != null) {
			double lat = location.getLatitude();
			double lon = location.getLongitude();

			moveCamera(lat, lon, zoomLevel);

			AppLog.logDebug(TAG, "Map initiated with location (gps): " + lat + ", " +
					lon + ". Bearing: " + location.getBearing());
		} else {
			AppLog.logDebug(TAG, "Map initiated with unknown location.");
		}
	}

	/**
	 * The dialog cannot be cancelled, so the user has to open location settings or switch to the
	 * list view.
	 */
	private void showGpsDisabledDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.ic_dialog_alert_holo_light);
		builder.setTitle(R.string.error_GPS_disabled_title);
        builder.setMessage(R.string.error_show_GPS_settings);
        
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Open GPS settings
                try {
					Intent diagIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(diagIntent);
                } catch (IllegalStateException e) {
                	AppLog.logDebug(TAG, "Not able to open GPS settings (maybe map acticivty was closed before attempt):"+e.toString());
                }
            }
        });

        builder.setNegativeButton(R.string.show_meter_reading_list_view, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // getActivity() is null once the fragment is detached; in that case the click does
                // nothing and the dialog stays open.
                if (isAdded()) {
                	((MeterReadingActivity)getActivity()).showListView();
                	dialog.dismiss();
                }
            }
        });
        
        builder.setCancelable(false);
        AlertDialog diag = builder.create();
        diag.show();
	}
	
	private void showMobileDataDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.ic_dialog_alert_holo_light);
		builder.setTitle(R.string.error_mobile_data_disabled_title);
        builder.setMessage(R.string.error_show_mobile_data_settings);
        
		builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            	
            	Intent intent = null;
            	
            	try {
					final Context context = MeterReadingMapFragment.this.getActivity();
					if (context != null) {
						final PackageManager pm = context.getPackageManager();

            	    	// From Android O onwards, the data usage settings action is used. Older
            	    	// versions target the settings app's data usage screen directly and fall
            	    	// back to plain wireless settings if that screen does not resolve.
            	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            	    		intent = new Intent(Settings.ACTION_DATA_USAGE_SETTINGS);
            			} else {
							intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
							intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
							if (intent.resolveActivity(pm) == null)
								intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                		}

						// Final check that some activity can handle the intent; otherwise a toast
						// is shown instead of starting it.
						if (intent.resolveActivity(pm) != null) {
							startActivity(intent);
						} else {
							Toast.makeText(getContext(), R.string.failed_open_settings, Toast.LENGTH_LONG).show();
							AppLog.logWarn(TAG, "Not able to open mobile data settings");
						}
					}
                } catch (IllegalStateException e) {
                	AppLog.logDebug(TAG, "Not able to open mobile data settings (maybe map activity was closed before attempt):"+e.toString());
                }                
            }
        });

		builder.setNegativeButton(R.string.show_meter_reading_list_view, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (isAdded()) {
					((MeterReadingActivity)getActivity()).showListView();
					dialog.dismiss();
				}
			}
		});
        
        builder.setCancelable(false);
        AlertDialog diag = builder.create();
        diag.show();
	}
	
	/**
	 * The action bar is shown again first because the map may have hidden it. The host must be a
	 * MeterReadingActivity.
	 */
	final void returnToReadingList() {
		showActionBar();
		final MeterReadingActivity activity = (MeterReadingActivity) getActivity();
		activity.prepareListView();
		activity.showListView();
	}

	/**
	 * Markers are pruned only when there are more of them than readable meters. Ids the session
	 * reports as unreadable are removed, and the walk stops once the surplus is gone. Example: 10
	 * markers and 7 readable meters give removeCount 3, so the loop breaks after the third
	 * unreadable id. The method does nothing while a load is running, because the table is being
	 * rebuilt.
	 */
	protected void cleanupMarkers() {
		if (markersLoading)
			return;

		final OrderExecutionSession session = orderManager.getActiveOrder();

		if (session == null)
			return;

		List<OrderMeter> readableMeters = session.getReadableMeters(orderManager.isC2Enabled());

		int readableMetersCount = readableMeters.size();

		if (markersByMeterId.size() > readableMetersCount) {
			int remainingCount = readableMetersCount;
			int removeCount = markersByMeterId.size() - remainingCount;

			AppLog.logDebug(TAG, "A mismatch found between markers on map and none-read meters (Markers: "
					+ markersByMeterId.size() + ", meters: " + remainingCount + "). Cleaning up map");

			// Ids are collected and removed after the loop, because removing keys from the
			// Hashtable while iterating its key set would throw ConcurrentModificationException.
			final List<String> toRemove = new ArrayList<String>();
			for (String meterId : markersByMeterId.keySet()) {
				if (!session.canReadMeter(meterId, orderManager.isC2Enabled())) {
					removeMarker(meterId);
					toRemove.add(meterId);

					removeCount--;
				}

				if (removeCount < 1)
					break;
			}

			for (String meterId : toRemove) {
				markersByMeterId.remove(meterId);
			}
		}

		// If every marker is gone but the order still has meters, the user is returned to the
		// list; otherwise failed meters are shown again.
		if (needsMarkerRefresh(session)) {
			returnToReadingList();
		} else {
			addMarkers(session);
		}

		AppLog.logDebug(TAG, "Map cleanup done");
	}

	/**
	 * The camera is centered only when the manual reading sheet is not visible, so the map is not
	 * moved under it. Each call starts a new task and overwrites markersTask.
	 */
	protected void loadMarkers() {
		if (!isManualReadingSheetShown()) {
			centerMapOnLocation();
		}

		markersLoading = true;
		markersTask = new MarkerLoadTask();
		markersTask.execute();
	}

	protected boolean isManualReadingSheetShown() {
		// Needs an attached activity, since getActivity() is used without a null check.
		final FragmentManager fm = getActivity().getSupportFragmentManager();
		final Fragment sheet = fm.findFragmentByTag(MANUAL_READING_SHEET_TAG);
		return (sheet instanceof ManualReadingBottomSheetFragment && sheet.isVisible());
	}

	protected void showActionBar() {
		if (getActivity() != null && !((AppCompatActivity)getActivity()).getSupportActionBar().isShowing()) {
			((AppCompatActivity)getActivity()).getSupportActionBar().show();
		}
	}
	
	/**
	 * Adds one marker per readable meter in the background. markerIds is a snapshot of the ids
	 * marked before; each meter that is still readable is taken out of it, so the ids left in
	 * onPostExecute belong to stale markers and are removed.
	 */
	private class MarkerLoadTask extends AsyncTask<Void, Integer, Integer> {

		ArrayList<String> markerIds;
		int markerCount = 0;
		/**
		 * How many meters are added between progress updates; it is recomputed in doInBackground.
		 */
		int progressStep = 2;

		@Override
		protected void onProgressUpdate(Integer... values) {

			// markerCount is set in doInBackground before the first publishProgress, so the
			// maximum is already known here.
			if(isMapReady()) {
				progressBar.setProgress(values[0]);
				progressBar.setMax(markerCount);
			}

		}

		@Override
		protected void onCancelled() {

			// On cancel, only the flag and the status views are reset; stale markers are not
			// removed and cleanupMarkers does not run.
			markersLoading = false;
			
			if (addingMarkersText != null)
				addingMarkersText.setVisibility(View.GONE);
			
			if (progressBar != null)
				progressBar.setVisibility(View.GONE);
			
			if (bottomBarStatus != null)
				bottomBarStatus.setVisibility(View.GONE);
			
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			markerCount = 0;

			if (addingMarkersText != null)
				addingMarkersText.setVisibility(View.VISIBLE);
			
			if (progressBar!= null)
				progressBar.setVisibility(View.VISIBLE);
			
			if (bottomBarStatus != null)
				bottomBarStatus.setVisibility(View.VISIBLE);
			
			// The snapshot is taken on the main thread, before doInBackground replaces the table.
			if (markersByMeterId != null) {
				markerIds = new ArrayList<String>(markersByMeterId.keySet());
			} else {
				markerIds = null;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {

			if (addingMarkersText != null)
				addingMarkersText.setVisibility(View.GONE);
			
			if (progressBar != null)
				progressBar.setVisibility(View.GONE);
			
			if (bottomBarStatus != null)
				bottomBarStatus.setVisibility(View.GONE);
			
			markersLoading = false;

			final OrderExecutionSession session = orderManager.getActiveOrder();
			
			if (session != null) {
				final int pendingCount = session.getPendingMeters().size();
				final int readableCount = session.getReadableMeters(orderManager.isC2Enabled()).size();
				//Warn about pending meters that are left off the map because they have no GPS location
				int notAllAddressesHasGPSLocationCount = pendingCount - readableCount;
				if (notAllAddressesHasGPSLocationCount > 0 && isAdded())
				{
					String text = getString(R.string.not_all_adresses_has_gps_coordinates);
					text = String.format(text, String.valueOf(notAllAddressesHasGPSLocationCount));
					Toast toast = Toast.makeText(getActivity().getApplicationContext(),
							text, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
				}
			}
			
			if (markerIds != null) {
				for (String meterId : markerIds) {
					removeMarker(meterId);
				}
			}
			
			// Runs after markersLoading is reset, so cleanupMarkers does not return early.
			cleanupMarkers();

			onMarkersLoaded();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			AppLog.logDebug(TAG, "Fetch and add markers started");
			
			final OrderExecutionSession session = orderManager.getActiveOrder();
			int c = 0;
			
			if (session != null) {
				final List<OrderMeter> meters = session.getReadableMeters(orderManager.isC2Enabled());

				markerCount = meters.size();
				// The table is replaced, not cleared, and is sized to the meter count.
				markersByMeterId = new Hashtable<String, OrderMeter>(markerCount);

				// About 50 updates for large orders, with at least 2 meters per step. Example: 300
				// meters give a step of 6, and 40 meters give 2.
				progressStep = Math.max(markerCount/50, 2);
				publishProgress(0);
				
				for (OrderMeter meter : meters) {

					if (markerIds != null) {
						// A meter that is still readable keeps its marker, so it is dropped from
						// the stale snapshot.
						markerIds.remove(meter.getId());
					}

					final boolean readable = OrderExecutionUtil.isOrderMeterReadable(meter);

                    // The info code flag is true only when C2 is enabled and ensureExtraText
                    // returns true; the full label is passed as the layer name.
                    addMarker(meter.getId(),
								meter.getConsumptionType(),
								meter.getManufacturerDevice(),
								meter.getInternalMeterType(),
								meter.getLatitude(),
								meter.getLongitude(),
								meter.getFullLabel(),
								orderManager.isC2Enabled() && meter.ensureExtraText(),
								readable);

					markersByMeterId.put(meter.getId(), meter);

					c++;

					if (c % progressStep == 0) {
						publishProgress(c);
					}

					// Cancellation is checked after each meter is added, so the last meter is both
					// on the map and in the table.
					if (isCancelled()) {
						return c;
					}
				}
			}
			
			return c;
		}
		
	}
    
	@Override
	public void onDetach() {
        super.onDetach();
        // Callbacks posted after detach test this field and skip the host updates.
        meterReadingListener = null;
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
    public void onPause() {
		try {
			// The reader listener is removed first and loading is cancelled before the zoom is
			// saved and the map listeners are detached.
			orderManager.removeListener(readerCallback);
			
			if (markersTask != null) {
				markersTask.cancel(true);
			}
			
			if (locationProvider != null) {
				// Nulled so a new callback is registered on the next onResume().
				locationProvider.removeCallback(locationListener);
				locationListener = null;
			}
			
			if (isMapReady()) {

				// The zoom is stored truncated to an int. Example: 16.8 is saved as 16.
				preferences.setInt(LAST_USED_ZOOM_LEVEL_KEY, (int)getCurrentZoom());
				detachMapListeners();
			}
		} catch (Exception e) {
			// Exceptions are only logged, so super.onPause() is always reached.
			AppLog.logDebug(TAG, "Exception while pausing map fragment: " + e);
		}
		
		super.onPause();
    }

    /**
     * doInBackground only calls getActiveOrder so the order is loaded off the main thread; its
     * result is ignored, and onPostExecute fetches it again.
     */
    private class ResumeOrderTask extends AsyncTask<Boolean, Void, Void> {

		private ProgressDialog progressDialog;

		@Override
		protected Void doInBackground(Boolean... params) {
			if (orderManager != null) {
				orderManager.getActiveOrder();
			}
			
			return null;
		}

		@Override
		protected void onPreExecute() {
			//	Listen for reader
			if (orderManager != null) {
				// The reader listener is registered on the main thread before the blocking
				// progress dialog appears.
				orderManager.addListener(readerCallback);
			}
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle(R.string.start_order_in_progress);
			progressDialog.setMessage(getString(R.string.please_wait));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			AndroidUtils.dismissDialog(progressDialog);
			
			final OrderExecutionSession order = orderManager.getActiveOrder();

			if (order != null) {
				updateMeterCounts(order);

                // Handle connection drop while active order in progress
                if (orderManager.isCanResume() && !connectionChecker.isConnectedTo(ConnectDeviceType.BCU) && !AppConfig.isLowPowerMode) {
                    DialogManager.show(getActivity(), DialogType.BCU_CONNECTION_LOST);
                } else {
					setupMap();
					// The order is resumed only when the paused dialog is not shown and the reader
					// is idle; a failure is only logged.
					if (!DialogManager.isShowing(DialogType.READING_PAUSED) && !orderManager.isReaderBusy()) {
						try {
							orderManager.resumeOrder();
						} catch (AppException | UnsupportedException e) {
							AppLog.logInfo(TAG, "Not possible to resume order after reconnect:" + e);
						}
					}
                }
			} else {
			    // With no active order, the summary of the latest finished order is shown, if
			    // there is one.
			    OrderExecutionSession lastOrder = OrderExecutionUtil.getLatestFinishedOrder(preferences, meterRepository);
			    if (lastOrder != null) {
			        ArrayList<String> failedMeters = new ArrayList<String>(lastOrder.getFailedMeterIds());
			        showReadingSummary(lastOrder.getReadCount(), lastOrder.getNotificationCount(), failedMeters);
                }
			}

			// The options menu is rebuilt only if the fragment is still attached when the task
			// finishes.
			if (getActivity() != null && isAdded()) {
				getActivity().invalidateOptionsMenu();
			}
		}
    }

    @Override
    public void onResume() {
		super.onResume();

		// prepareMap runs before the reader callback is created and before any resume logic.
		prepareMap();
		
		// A new callback is created each time. It is registered in ResumeOrderTask and removed in
		// getSupportActionBar(), both through this field.
		readerCallback = new ReaderCallback();
		
		// This condition matches the one in ResumeOrderTask. When it is true, no ResumeOrderTask
		// starts, so readerCallback is not registered on this path.
		if (orderManager.isCanResume() && !connectionChecker.isConnectedTo(ConnectDeviceType.BCU) && !AppConfig.isLowPowerMode) {
		    ((AppCompatActivity)getActivity()).getSupportActionBar().hide();
		    DialogManager.show(getActivity(), DialogType.BCU_CONNECTION_LOST);
        } else {
			showActionBar();
			// The action bar is shown and then hidden again after 5 seconds.
			hideActionBarDelayed(handler);
			if (orderManager != null) {
				new ResumeOrderTask().execute();			
			} 
		}

		if (locationProvider != null) {
			locationListener = new LocationCallback();
			locationProvider.addCallback(locationListener);
		}

		// The default of 17 matches the field's initial value.
		zoomLevel = preferences.getIntOrDefault(LAST_USED_ZOOM_LEVEL_KEY, 17);

		updateSubtitle();
	}

	/**
	 * Callbacks that touch the host listener or the markers post their work to the main looper.
	 * The connection, stop and summary callbacks act directly.
	 */
	private class ReaderCallback implements OrderExecutionListener {

		@Override
		public void onProgress(final int telegramCount, final int orderMeterFrameCount, final int waitingFullFrameCount) {

			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (meterReadingListener != null) {
						meterReadingListener.onRangeChanged(telegramCount, orderMeterFrameCount, waitingFullFrameCount);
					}
				}
			});
		}

		@Override
		public void onConnectionRestored(OrderExecutionSession order) {
			DialogManager.dismiss(DialogType.BCU_CONNECTION_LOST);
		}

		@Override
		public void onOrderPaused(OrderExecutionSession order) {
			// Do nothing
		}

		@Override
		public void onOrderResumed(OrderExecutionSession order) {
			// Do nothing
		}

		@Override
		public void onOrderStopped(OrderExecutionSession order) {
            ArrayList<String> failedMeters = new ArrayList<String>(order.getFailedMeterIds());
            showReadingSummary(order.getReadCount(), order.getNotificationCount(), failedMeters);
		}

		@Override
		public void onConnectionLost(OrderExecutionSession order) {
			DialogManager.show(getActivity(), DialogType.BCU_CONNECTION_LOST);
		}

		@Override
		public void onMeterFailed(final OrderMeter meter) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// The table is null until a marker load has run, so there are no markers to
					// update.
					if (markersByMeterId == null) {
						return;
					}

					// A failed meter in an active order gets its marker shown again; otherwise its
					// marker is reset.
					if (orderManager.getActiveOrder() != null && meter.isFailed()) {
						showMarker(meter.getId());
					} else {
						resetMarker(meter.getId());
					}
				}
			});
		}

		@Override
		public void onMeterRead(final OrderMeter meter) {
			if (MeterReadingMapFragment.this.getActivity() == null) {
				return;
			}
			
			// The order is read before posting, and the posted runnable uses that value.
			final OrderExecutionSession order = orderManager.getActiveOrder();
			
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					
					updateMeterCounts(order);
					
					if (markersByMeterId == null) {
						return;
					}
					
					if (meter != null) {
						if (hasMarker(meter.getId())) {
							// With an info code, the marker first shows the code and after 1
							// second switches to the invisible info with the full label. Without
							// one, the marker is hidden and removed 1 second later.
							if(orderManager.isC2Enabled() && meter.ensureExtraText()) {

								AppLog.logDebug(TAG, String.format("Show info code on map for %s", meter.getId()));

								showInfoCode(meter.getId());

								// Created inside a runnable on the main looper, so this handler is
								// bound to the main thread.
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										showInvisibleInfo(meter.getId(), meter.getFullLabel());
									}
								}, 1000);
							} else {
								// Delay a second before removing the marker from the map
								AppLog.logDebug(TAG, String.format("Removing meter %s from map with 1 sec delay.", meter.getId()));
								hideMarker(meter.getId());
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										removeMarker(meter.getId());
									}
								}, 1000);
							}
						} else {
							//Show info code for failed invisible to-read markers
							if(orderManager.isC2Enabled() && meter.ensureExtraText()) {

								AppLog.logDebug(TAG, String.format("Show info code on map for invisible meter: %s", meter.getId()));


								showInvisibleInfo(meter.getId(), meter.getFullLabel());

							} else {
								AppLog.logDebug(TAG, String.format("Removing invisible meter marker from map for %s", meter.getId()));
								removeMarker(meter.getId()); //Remove invisible meters from map
							}
						}
						// When C2 is enabled, read meters stay in the table, so needsMarkerRefresh
						// keeps seeing them.
						if (!orderManager.isC2Enabled()) {
							markersByMeterId.remove(meter.getId());
						}

					}
					
					if (needsMarkerRefresh(order)) {
						returnToReadingList();
					}
				}
			});
		}

		@Override
		public void onMeterReadStarted(final String meterId) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (meterReadingListener != null) {
						meterReadingListener.showMessage(meterId);
					}

					// The marker of the meter being read stays hidden until a later callback
					// changes it.
					hideMarker(meterId);
				}
			});
		}

		@Override
		public void onMeterReadEnded(String meterId) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (meterReadingListener != null) {
						meterReadingListener.onCleared();
					}
				}
			});
		}

		@Override
		public void onOrderStarted(OrderExecutionSession order) {

		}
	}

	/**
	 * True only when no load is running, the table exists and is empty, and the order still lists
	 * meters. Example: 0 markers and 5 order meters give true. getMeters is used here, not
	 * getReadableMeters.
	 */
	private boolean needsMarkerRefresh(final OrderExecutionSession order) {
		return (!markersLoading
				&& markersByMeterId != null
				&& markersByMeterId.size() == 0
				&& order.getMeters(orderManager.isC2Enabled()).size() > 0);
	}

	protected void hideActionBarDelayed(Handler handler) {

		// isAdded is checked inside the runnable because the fragment may have been detached
		// during the 5 second delay.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					if(isAdded()) {
						((AppCompatActivity)MeterReadingMapFragment.this.getActivity()).getSupportActionBar().hide();
					}
				}
				catch(Exception e) {
					AppLog.logError(TAG, "Error in onMapClick", e);
				}
			}
		}, 5000);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        final App app = (App)getContext().getApplicationContext();
        // Injection happens first so the injected fields are set before any lifecycle method uses
        // them; the application must be an App.
        app.getAppDatabase().inject(this);
        
        savedState = savedInstanceState;

		//	Setup map
		FragmentManager fragmentManager = getChildFragmentManager();
		// After recreation the child map fragment already exists, so it is reused instead of being
		// added a second time.
		mapFragment = (MapComponentFragment) fragmentManager.findFragmentById(R.id.fragment_map_component);
        
		if (mapFragment == null) {
			mapFragment = new MapComponentFragment();
			
			
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.setCustomAnimations(R.anim.none_delayed, 0, 0, 0);
	        ft.replace(R.id.fragment_map_component, mapFragment);
	        ft.commit();

		}        
    }

    /**
     * Called when a fragment is first attached to its activity.
     */
    @Override
    public void onAttach(Context activity) {
    	super.onAttach(activity);

		// The host activity must implement MeterSelectionListener; otherwise attaching fails with
		// a RuntimeException.
		if (!(activity instanceof MeterSelectionListener)) {
			throw new RuntimeException(activity.toString() + " must implement OnMeterReadingListener");
		}
		meterReadingListener = (MeterSelectionListener) activity;
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void addMarkers(OrderExecutionSession order) {

		// Markers of failed meters are shown again, and the marker of the meter currently being
		// read is hidden.
		for (String id: order.getFailedMeterIds()) {
			showMarker(id);
		}

		String currentMeterId = orderManager.getCurrentSerial();
		if (currentMeterId != null)
			hideMarker(currentMeterId);
	}

	protected void setZoomLevel(float newZoom) {
		zoomLevel = newZoom;
	}

	protected abstract void initMapView();

	protected abstract void onMarkersLoaded();

	protected abstract void prepareMap();

	@Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        //Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_readmeters_map, container, false);
        
        // These views may be null if the layout lacks them; the load task checks each one for null
        // before use.
        addingMarkersText = (TextView) v.findViewById(R.id.addingMarkersText);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBarAddMeters);
		bottomBarStatus = (LinearLayout) v.findViewById(R.id.bottomBarStatus);
        
        return v;
    }

    /**
     * Sends the read count and the total meter count to the host; nothing happens after detach.
     */
    private void updateMeterCounts(OrderExecutionSession order) {
    	if (meterReadingListener != null) {
            final int readCount = order.getReadCount();
            final int totalCount = order.getMeterCount();

    		meterReadingListener.onSelectionChanged(readCount, totalCount);
    	}
    }

	protected abstract float getDefaultZoom();
	protected abstract boolean isMapReady();

	protected abstract float getCurrentZoom();
    protected abstract void moveCamera(double lat, double lon, float zoom);
    protected abstract void showLocation(float bearing, double lat, double lon, float currentZoom, float accuracy);

    protected abstract void addMarker(String id, String consumptionType, String manufacturerDevice, String internalMeterType, double latitude, double longitude, String layerName, boolean hasInfoCode, boolean isReadable);
    protected abstract void showInvisibleInfo(String id, String infoCode);
    protected abstract void removeMarker(String id);

    protected abstract void showInfoCode(String meterId);
    protected abstract void showMarker(String meterId);
    protected abstract void hideMarker(String meterId);
    protected abstract void resetMarker(String meterId);
    
    protected abstract boolean hasMarker(String meterId);

    /**
     * Location updates are ignored until the subclass reports the map as ready.
     */
    private class LocationCallback implements app.location.LocationCallback {

		@Override
		public void onLocationUpdate(float bearing, double lat, double lon, float accuracy) {

			if (isMapReady()) {
				float currentZoom = getCurrentZoom();

				// If the map has never been updated we use the zoomLevel stored in preferences
				if (currentZoom == getDefaultZoom())
					currentZoom = zoomLevel;

				showLocation(bearing, lat, lon, currentZoom, accuracy);
			}
		}
		
	}

	private void showReadingSummary(int readCount, int infoCodeCount, ArrayList<String> failedMeters) {
		// Returns without effect once the fragment is detached; otherwise the host must be a
		// MeterReadingActivity.
		if (getActivity() == null)
			return;

		((MeterReadingActivity)getActivity()).showReadingSummary(readCount, infoCodeCount, failedMeters);
	}
}
