/*
 * Lets the user pick an installation location for a meter and confirm it, together with the latest
 * GPS fix, to the host activity. onCreate injects dependencies, restores the searchingForLocation
 * flag and reads the serial number. onCreateView wires the OK button before the spinner, whose
 * selection enables the button. While resumed, requestLocationUpdates registers a
 * GpsLocationListener once GPS is on and location permission is granted; each update copies the
 * best location into gpsLocation, and if GPS is off the user is offered the location settings.
 * onPause removes the callback, and a cancelled prompt or denied permission clears the flag so
 * later resumes stop asking.
 */
package com.selvomex.readyapp.ui.devicecheck;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import javax.inject.Inject;

import app.location.LocationCallback;
import app.location.LocationService;
import app.util.AppLog;
import app.util.PermissionHelper;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.installationcheck.radiosurvey.dto.GPS;
import com.selvomex.readyapp.radiosurvey.InstallationLocation;
import com.selvomex.readyapp.ui.dialog.DialogManager;
import com.selvomex.readyapp.ui.dialog.OkCancelDialogFragment;
import com.selvomex.readyapp.util.ResourceStrings;
import com.selvomex.readyapp.utils.ui.NothingSelectedSpinnerAdapter;
import com.selvomex.readyapp.utils.ui.SpinnerItem;

import java.util.ArrayList;
import java.util.List;

public class DeviceCheckSelectInstallationTypeFragment extends Fragment {

    public interface InstallationTypeListener {
        void onInstallationTypeConfirmed(InstallationLocation installationType, GPS gps);
    }

    private InstallationTypeListener listener;
    /**
     * Filled in place by updateLocation and handed over on OK as the same object. With no fix, it
     * is a newly constructed GPS.
     */
    private GPS gpsLocation = new GPS();
    /**
     * Set from the spinner and null until the user picks an entry. The OK button is enabled only
     * when it is non-null.
     */
    private InstallationLocation selectedInstallationType;
    private String serialNumber;
    private Button okButton;
    /**
     * True while the fragment should keep trying to get a location. It starts true on first
     * creation, is restored from saved state, and is cleared when the user cancels the GPS prompt
     * or denies the permission.
     */
    private boolean searchingForLocation;
    /**
     * The callback currently registered with the location service, or null. requestLocationUpdates
     * removes any earlier one before adding, so at most one is registered.
     */
    private LocationCallback locationListener;

    @Inject LocationService locationProvider;
    @Inject MeterRepository meterRepository;

    /**
     * Ignores the values passed in and reads the provider's best location instead.
     */
    private class GpsLocationListener implements LocationCallback {
        @Override
        public void onLocationUpdate(float precision, double latitude, double longitude, float altitude) {
            updateLocation();
        }
    }

    /**
     * Copies latitude, longitude, accuracy cast to int, and time into gpsLocation. For example, an
     * accuracy of 12.7 m becomes precision 12. With no location, the previous values stay.
     */
    private void updateLocation() {
        Location loc = locationProvider.getBestLocation();

        if(loc != null) {
            gpsLocation.latitude = loc.getLatitude();
            gpsLocation.longitude = loc.getLongitude();
            gpsLocation.precision = (int) loc.getAccuracy();
            gpsLocation.setTimestampFromMilliseconds(loc.getTime());

            AppLog.logInfo("DeviceCheckSelectInstallationTypeFragment", "Got location: " + gpsLocation.toString());
            if(getContext() != null) {
                Toast.makeText(getContext(), gpsLocation.toString(), Toast.LENGTH_LONG).show();
            }
        } else {
            AppLog.logInfo("DeviceCheckSelectInstallationTypeFragment", "No location received");
        }
    }

    private void requestLocationUpdates() {
        // Does nothing once searchingForLocation is false. With GPS on, the callback is registered
        // only when requestLocationPermission with code 3 returns true; 3 is the code
        // onRequestPermissionsResult checks before calling this again.
        if(searchingForLocation) {
            if(locationProvider.isGpsEnabled()) {
                if(locationProvider != null && PermissionHelper.requestLocationPermission(this, 3)) {
                    AppLog.logDebug("DeviceCheckSelectInstallationTypeFragment", "Starting listening for location");
                    // Removes any earlier callback first, so a repeated call from onResume or a
                    // granted permission does not register a second one.
                    stopLocationUpdates();
                    locationListener = new GpsLocationListener();
                    locationProvider.addCallback(locationListener);

                    // Reads a known location right away instead of waiting for the first update.
                    updateLocation();
                }
            } else {
                AppLog.logDebug("DeviceCheckSelectInstallationTypeFragment", "GPS is disabled, asking user to turn on GPS");
                FragmentActivity activity = getActivity();
                // The activity may be gone when this runs; in that case no prompt is shown.
                if (activity != null) {
                    DialogManager.showOkCancelDialog(activity.getSupportFragmentManager(), getString(R.string.error_GPS_disabled_title), getString(R.string.error_gps_is_needed_show_settings),
                            new OkCancelDialogFragment.OkCancelListener() {
                                @Override
                                public void onCancelClicked() {
                                    // Stops asking. Because the flag is saved, onResume will not prompt
                                    // again, even after recreation.
                                    searchingForLocation = false;
                                    stopLocationUpdates();

                                    AppLog.logDebug("DeviceCheckSelectInstallationTypeFragment", "The user denied to enable GPS");
                                }

                                @Override
                                public void onOkClicked() {
                                    // startActivity throws IllegalStateException when the fragment
                                    // is no longer attached. The exception is only logged, and
                                    // searchingForLocation stays true, so the next onResume checks
                                    // GPS again.
                                    try {
                                        Intent gpsOptionsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        startActivity(gpsOptionsIntent);
                                    } catch (IllegalStateException e) {
                                        AppLog.logInfo("DeviceCheckSelectInstallationTypeFragment", "Not able to open GPS settings (maybe activity was closed before attempt):" + e.toString());
                                    }
                                }
                            });
                }
            }
        }
    }

    private void stopLocationUpdates() {
        if(locationProvider != null && locationListener != null) {
            locationProvider.removeCallback(locationListener);
            locationListener = null;
        }
    }

    public DeviceCheckSelectInstallationTypeFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param serialNumber The serial number of the meter to connect to
     * @return A new instance of fragment DeviceCheckSelectInstallationTypeFragment.
     */
    public static DeviceCheckSelectInstallationTypeFragment newInstance(String serialNumber) {
        // Stores the serial number under serial_number, the key onCreate reads back.
        DeviceCheckSelectInstallationTypeFragment fragment = new DeviceCheckSelectInstallationTypeFragment();

        Bundle args = new Bundle();
        args.putString("serial_number", serialNumber);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; the OK handler calls it without a null check.
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume, which registers again through requestLocationUpdates.
        stopLocationUpdates();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from the GPS settings screen lands here, so GPS that was just enabled is
        // picked up without further action.
        requestLocationUpdates();
    }

    /**
     * Builds one item per InstallationLocation value, holding its display name and its convert()
     * value; the selection handler maps that value back with fromValue. Without a context, the
     * method returns and the spinner is left unset.
     */
    private void setupInstallationTypeSpinner(View view) {
        if(getContext() == null) {
            return;
        }

        InstallationLocation[] installationLocations = InstallationLocation.values();
        List<SpinnerItem> spinnerItems = new ArrayList<>();

        for(InstallationLocation type : installationLocations) {
            spinnerItems.add(new SpinnerItem(ResourceStrings.getInstallationTypeName(getContext(), type), type.convert()));
        }

        Spinner spinner = (Spinner) view.findViewById(R.id.spinner_installation_type);
        spinner.setPrompt(getString(R.string.prompt_select_installation_type));
        NothingSelectedSpinnerAdapter spinnerAdapter = new NothingSelectedSpinnerAdapter(R.string.prompt_select_installation_type, spinnerItems, getActivity());
        spinner.setAdapter(spinnerAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SpinnerItem spinnerItem = (SpinnerItem) parent.getSelectedItem();
                if (spinnerItem != null) {
                    // The stored value is cast to Integer, so convert() must produce an Integer
                    // for this cast to succeed.
                    DeviceCheckSelectInstallationTypeFragment.this.selectedInstallationType = InstallationLocation.fromValue((Integer) spinnerItem.getValue());
                    AppLog.logDebug("DeviceCheckSelectInstallationTypeFragment", "User selected installation type: " + DeviceCheckSelectInstallationTypeFragment.this.selectedInstallationType.name());
                    DeviceCheckSelectInstallationTypeFragment.this.okButton.setEnabled(DeviceCheckSelectInstallationTypeFragment.this.selectedInstallationType != null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Clears the choice and disables OK, so a stale type cannot be confirmed.
                DeviceCheckSelectInstallationTypeFragment.this.selectedInstallationType = null;
                DeviceCheckSelectInstallationTypeFragment.this.okButton.setEnabled(false);
            }
        });
    }

    private void setupOkButton(View view) {
        // Set up before the spinner, so okButton is assigned before any selection callback uses
        // it. It starts disabled; only the spinner handler enables it.
        okButton = (Button) view.findViewById(R.id.ok_button);
        okButton.setEnabled(false);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked again here, although the button is disabled while no choice is made.
                if (DeviceCheckSelectInstallationTypeFragment.this.selectedInstallationType != null) {
                    DeviceCheckSelectInstallationTypeFragment.this.listener.onInstallationTypeConfirmed(
                            DeviceCheckSelectInstallationTypeFragment.this.selectedInstallationType,
                            DeviceCheckSelectInstallationTypeFragment.this.gpsLocation);
                } else {
                    AppLog.logVerbose("DeviceCheckSelectInstallationTypeFragment", "Installation type not selected!");
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Injection is skipped without a context, which leaves locationProvider and
        // meterRepository null.
        if(getContext() != null) {
            App app = (App) getContext().getApplicationContext();
            app.getAppDatabase().inject(this);
        }

        // First creation starts searching. A recreated fragment keeps the earlier value, so a user
        // who cancelled or denied is not asked again.
        if (savedInstanceState != null) {
            searchingForLocation = savedInstanceState.getBoolean("mSearchingForLocation", false);
        } else {
            searchingForLocation = true;
        }

        Bundle arguments = getArguments();
        // Without the argument, serialNumber stays null and onCreateView shows no meter details.
        if(arguments != null && arguments.containsKey("serial_number")) {
            serialNumber = arguments.getString("serial_number");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_check_select_installation_type, container, false);

        setupOkButton(view);
        setupInstallationTypeSpinner(view);

        if(serialNumber != null) {
            CachedMeter meter = meterRepository.getMeterBySerialNumber(serialNumber);
            if(meter != null) {
                TextView mMeterSerialNumber = (TextView) view.findViewById(R.id.meter_serial_number);
                mMeterSerialNumber.setText(meter.serialNumber);

                TextView mMeterAddress = (TextView) view.findViewById(R.id.meter_address);
                mMeterAddress.setText(meter.address);
            }
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved under the key onCreate reads back.
        outState.putBoolean("mSearchingForLocation", searchingForLocation);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        if (context instanceof InstallationTypeListener) {
            listener = (InstallationTypeListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnDeviceCheckSelectInstallationTypeListener");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 3 is handled; results for any other code are ignored.
        if(PermissionHelper.isGranted(requestCode, grantResults, requestCode)) {
            if(requestCode == 3) {
                AppLog.logDebug("DeviceCheckSelectInstallationTypeFragment", "The user accepted location permission");

                // The flag must be set before calling requestLocationUpdates, because that method
                // does nothing while it is false.
                searchingForLocation = true;
                requestLocationUpdates();
            }
        } else {
            if(requestCode == 3) {
                // Keeps onResume from asking again.
                searchingForLocation = false;

                AppLog.logDebug("DeviceCheckSelectInstallationTypeFragment", "The user denied location permission");
            }
        }
    }
}
