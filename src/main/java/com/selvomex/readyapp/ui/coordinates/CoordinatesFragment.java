/*
 * Shows a location as a latitude and longitude pair, runs a GPS search on demand, and passes each
 * accepted result to the CoordinatesListener found in onAttach. A button click or a permission
 * grant sets searchingForLocation and calls requestLocation. That method checks GPS and
 * permission, shows a spinner and registers a callback with locationSource, and each update reruns
 * handleLocation until a fix is accurate and recent enough. Acceptance, a spinner tap or the GPS
 * dialog's cancel all end in finishGpsSearch and showCoordinates, which clears the flag. The flag
 * and coordinates are saved in onSaveInstanceState and restored in onCreateView, and onPause drops
 * the callback while onResume restarts a flagged search.
 */
package com.selvomex.readyapp.ui.coordinates;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.location.LocationCallback;
import app.location.LocationService;
import app.util.AppLog;
import app.util.PermissionHelper;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.AppConfig;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.ui.dialog.DialogManager;
import com.selvomex.readyapp.ui.dialog.OkCancelDialogFragment;
import com.selvomex.readyapp.util.TextUtils2;

import com.google.common.base.Stopwatch;

import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class CoordinatesFragment extends Fragment {

    /**
     * Package-private so CoordinatesFragmentBinder, in the same package, can assign it.
     */
    LocationService locationSource;
    private CoordinatesFragment.CoordinatesListener coordinatesListener;
    /**
     * True from a request until showCoordinates, a cancel or a permission denial clears it; while
     * it is true, each onResume restarts the search.
     */
    private boolean searchingForLocation;
    private TextView coordinatesText;
    private ImageButton btnRequestCoordinates;
    private ProgressBar progressCoordinates;
    /**
     * A value of -1.0 in either coordinate means there are no coordinates, and showCoordinates
     * then shows the placeholder text instead of numbers.
     */
    private double latitude = -1.0D;
    private double longitude = -1.0D;
    /**
     * Started by showSearching for each search and read by finishGpsSearch to keep the spinner up
     * for at least a second.
     */
    private Stopwatch gpsTimer;
    /**
     * The callback currently registered with locationSource, or null when none is;
     * stopLocationUpdates uses it to unregister.
     */
    private LocationCallback locationListener;


    public interface CoordinatesListener {
	void onCoordinatesChanged(double latitude, double longitude);
    }

    /**
     * Ignores the values it is given and rereads the best location through handleLocation, so
     * updates pass the same acceptance test as the first check in requestLocation.
     */
    private class CoordinatesLocationCallback implements LocationCallback {
	@Override
	public void onLocationUpdate(float accuracy, double latitude, double longitude, float altitude) {
	    handleLocation();
	}
    }

    /**
     * A null best location does nothing and waits for the next update. A fix is accepted only with
     * accuracy under 30 m and age under 120000 ms. For example, 12 m at 45 s old is stored and
     * ends the search, while 40 m, or any fix 3 min old, is only logged.
     */
    private void handleLocation() {
	Location l = locationSource.getBestLocation();

	if (l != null) {
	    float accuracy = l.getAccuracy();
	    // Age is the device clock minus the fix time, in milliseconds.
	    long elapsedTime = System.currentTimeMillis() - l.getTime();
	    if ((accuracy < 30) && (elapsedTime < 2 * 1000 * 60)) {
		// Good location - accuracy within 30 meters and location age less than 2 minutes
		AppLog.logInfo("CoordinatesChildFragment", "Location: " + l.toString());
		latitude = l.getLatitude();
		longitude = l.getLongitude();
		coordinatesListener.onCoordinatesChanged(latitude, longitude);
		// Unregistering before finishGpsSearch stops later updates from calling the listener again
		// after the search has ended.
		stopLocationUpdates();
		finishGpsSearch();
	    } else {
		// We are not ready with our location
		String elapsedTimeString = String.format(Locale.getDefault(),
			"%d min %02d sec",
			TimeUnit.MILLISECONDS.toMinutes(elapsedTime),
			TimeUnit.MILLISECONDS.toSeconds(elapsedTime) -
				TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(elapsedTime)));

		// elapsedTimeString splits the age into whole minutes and leftover seconds: 185000 ms
		// gives 3 minutes and 185 - 180 = 5 seconds, so "3 min 05 sec".
		String message = String.format(Locale.getDefault(), "Accuracy is: %.2fm with age: %S", accuracy, elapsedTimeString);
		AppLog.logInfo("CoordinatesChildFragment", message);
		if (AppConfig.isDebugBuild) {
		    // Show toast in debug builds only.
		    showToast(message);
		}
	    }
	}
    }

    /**
     * Does nothing unless a search is flagged. While the GPS dialog is open the flag stays true,
     * so a later call from onResume or the button checks GPS again.
     */
    private void requestLocation() {
	if (searchingForLocation) {
	    if (locationSource.isGpsEnabled()) {
		// When this returns false nothing starts yet; a grant for request code 3 in
		// onRequestPermissionsResult sets the flag and calls this method again.
		if (locationSource != null && PermissionHelper.requestLocationPermission(this, 3)) {
		    showSearching();
		    // Any earlier callback is removed first, so repeated clicks or resumes never leave two
		    // callbacks registered.
		    stopLocationUpdates();
		    locationListener = new CoordinatesFragment.CoordinatesLocationCallback();
		    locationSource.addCallback(locationListener);
		    // Checks the location already held straight away, so a recent accurate fix ends the
		    // search without waiting for an update.
		    handleLocation();
		}
	    } else {
		androidx.fragment.app.FragmentActivity a = getActivity();
		// Without an activity no dialog is shown and the flag stays set, so the next resume tries
		// again.
		if (a != null) {
		    DialogManager.showOkCancelDialog(a.getSupportFragmentManager(), getString(R.string.error_GPS_disabled_title),
			    getString(R.string.error_gps_is_needed_show_settings),
			    new OkCancelDialogFragment.OkCancelListener() {
				@Override
				public void onCancelClicked() {
				    // Cancelling gives up the search: the flag is cleared and the spinner is
				    // replaced by whatever coordinates are stored.
				    searchingForLocation = false;
				    stopLocationUpdates();
				    finishGpsSearch();
				}

				@Override
				public void onOkClicked() {
				    try {
					Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					CoordinatesFragment.this.startActivity(myIntent);
				    } catch (IllegalStateException e) {
					AppLog.logInfo("CoordinatesChildFragment", "Not able to open GPS settings (maybe activity was closed before attempt):" + e.toString());
				    }

				}
			    });
		}
	    }
	}
    }

    /**
     * Each search gets a new stopwatch. The spinner replaces the button and, through setupViews,
     * also works as the cancel control.
     */
    private void showSearching() {
	gpsTimer = Stopwatch.createUnstarted();
	gpsTimer.start();
	coordinatesText.setText(R.string.searching_please_wait);
	btnRequestCoordinates.setVisibility(View.GONE);
	progressCoordinates.setVisibility(View.VISIBLE);
    }

    /**
     * Clearing the field makes a second call do nothing, so pause, cancel and acceptance can all
     * call it.
     */
    private void stopLocationUpdates() {
	if (locationSource != null && locationListener != null) {
	    locationSource.removeCallback(locationListener);
	    locationListener = null;
	}
    }

    /**
     * Keeps the spinner up for at least 1000 ms in total. A search that took 300 ms shows its
     * result after another 700 ms, and one that took 1500 ms shows it at once. With no running
     * timer, as when the GPS dialog is cancelled before any spinner was shown, the result also
     * shows at once. The delayed task skips showCoordinates if the fragment is no longer added,
     * and the flag stays set until that task runs.
     */
    private void finishGpsSearch() {
	if (gpsTimer != null && gpsTimer.isRunning()) {
	    gpsTimer.stop();
	    AppLog.logInfo("CoordinatesChildFragment", "It took " + gpsTimer.elapsed(TimeUnit.MILLISECONDS) + "ms to find GPS");
	    // Keep the spinner visible for at least 1000ms
	    if (gpsTimer.elapsed(TimeUnit.MILLISECONDS) < 1000) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
		    @Override
		    public void run() {
			if (!isAdded())
			    return;

			showCoordinates();
		    }
		}, 1000 - gpsTimer.elapsed(TimeUnit.MILLISECONDS));
	    } else {
		showCoordinates();
	    }
	} else {
	    showCoordinates();
	}
    }

    /**
     * Fills the text from the stored fields and swaps the spinner back to the button.
     */
    private void showCoordinates() {
	if (getView() != null) {
	    if (latitude != -1.0D && longitude != -1.0D) {
		coordinatesText.setText(formatCoordinates(latitude, longitude));
	    } else {
		coordinatesText.setText(getString(R.string.no_coordinates_update));
	    }
	    if (btnRequestCoordinates != null) {
		btnRequestCoordinates.setVisibility(View.VISIBLE);
	    }
	    if (progressCoordinates != null) {
		progressCoordinates.setVisibility(View.GONE);
	    }
	}
	// Cleared even when getView() returns null, so the search always ends here.
	searchingForLocation = false;
    }

    @Override
    public void onDetach() {
	super.onDetach();
	// Drops the listener found in onAttach.
	coordinatesListener = null;
    }

    @Override
    public void onPause() {
	super.onPause();
	// Only the callback is removed; the flag stays set, so onResume restarts the search.
	stopLocationUpdates();
    }

    @Override
    public void onResume() {
	super.onResume();
	// Restarts a search that was left running at pause or restored from saved state.
	requestLocation();
    }

    /**
     * The button starts a search, the spinner cancels one, and the coordinates text may set test
     * coordinates.
     */
    private void setupViews(View v) {
	btnRequestCoordinates = v.findViewById(R.id.btn_request_coordinates);
	btnRequestCoordinates.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		searchingForLocation = true;
		requestLocation();
	    }
	});

	progressCoordinates = v.findViewById(R.id.progress_coordinates);
	progressCoordinates.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		// Taps after a search has ended do nothing.
		if (searchingForLocation) {
		    searchingForLocation = false;
		    stopLocationUpdates();
		    finishGpsSearch();
		}
	    }
	});

	// When enabled in the build config, clicking on the coordinates sets random coordinates for testing.
	if (AppConfig.isReleaseBuild) {
	    coordinatesText.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    Random rand = new Random();
		    // nextDouble lies in [0, 1), so latitude falls in [50, 51) and longitude in [10, 11).
		    latitude = 50 + rand.nextDouble();
		    longitude = 10 + rand.nextDouble();

		    coordinatesListener.onCoordinatesChanged(latitude, longitude);
		    showCoordinates();

		    showToast("INFO! - RANDOM COORDINATES FOR TEST ONLY!");

		}
	    });
	}
    }

    /**
     * Skipped when the fragment has no context, as after detach.
     */
    private void showToast(String message) {
	Context ctx = getContext();
	if (ctx != null) {
	    Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
	}
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	// These keys and the -1.0 defaults must match the restore in onCreateView(LayoutInflater, ViewGroup,
	// Bundle).
	outState.putBoolean("mSearchingForLocation", searchingForLocation);
	outState.putDouble("mLatitude", latitude);
	outState.putDouble("mLongitude", longitude);
    }

    /**
     * %f prints six decimals in the default locale, so 50.5 and 10.25 give "50.500000 10.250000",
     * and some locales use a comma as the decimal separator.
     */
    private String formatCoordinates(double latitude, double longitude) {
	return String.format(Locale.getDefault(), "%f %f", latitude, longitude);
    }

    /**
     * Blank or missing strings, and strings that Double.parseDouble rejects, all leave both
     * coordinates at -1.0. For example, "51.2" with "abc" resets both in the catch. The display is
     * then refreshed, which also clears the search flag.
     */
    public void setCoordinates(String latitudeValue, String longitudeValue) {
	try {
	    if (TextUtils2.isNullOrBlank(latitudeValue) || TextUtils2.isNullOrBlank(longitudeValue)) {
		// No coordinates saved.
		latitude = -1.0;
		longitude = -1.0;
	    } else {
		latitude = Double.parseDouble(latitudeValue);
		longitude = Double.parseDouble(longitudeValue);
	    }
	} catch (NumberFormatException e) {
	    AppLog.logError("CoordinatesChildFragment", "Failed to convert coordinates values. Latitude: " + latitudeValue + " Logitude: " + longitudeValue, e);
	    latitude = -1.0;
	    longitude = -1.0;
	}
	showCoordinates();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	((App) getContext().getApplicationContext()).getAppDatabase().inject(this);
	View view = inflater.inflate(R.layout.child_fragment_coordinates, container, false);
	coordinatesText = view.findViewById(R.id.coordinates);
	// coordinatesText is looked up first because setupViews may attach a click listener to it.
	setupViews(view);
	// A restored true flag makes the following onResume restart the search.
	if (savedInstanceState != null) {
	    searchingForLocation = savedInstanceState.getBoolean("mSearchingForLocation", false);
	    latitude = savedInstanceState.getDouble("mLatitude", -1.0);
	    longitude = savedInstanceState.getDouble("mLongitude", -1.0);
	}

	return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
	super.onViewCreated(view, savedInstanceState);
	// Show coordinates that may have been set before the view existed.
	showCoordinates();
    }

    @Override
    public void onAttach(Context context) {
	super.onAttach(context);
	try {
	    // getParentFragment() is tried first and the context is the fallback. A type that does not implement
	    // CoordinatesListener fails here with a clearer message.
	    coordinatesListener = (CoordinatesFragment.CoordinatesListener) getParentFragment();

	    if (coordinatesListener == null) {
		coordinatesListener = (CoordinatesFragment.CoordinatesListener) context;
	    }
	} catch (ClassCastException e) {
	    throw new ClassCastException(context.toString() + " must implement ICoordinateListener");
	}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	// Only request code 3, the one requestLocation uses, is acted on here.
	if (PermissionHelper.isGranted(requestCode, grantResults, requestCode)) {
	    if (requestCode == 3) {
		searchingForLocation = true;
		requestLocation();
	    }
	} else {
	    // A denial clears the flag, so onResume does not ask for the location again.
	    if (requestCode == 3) {
		searchingForLocation = false;
	    }
	}
    }

}
