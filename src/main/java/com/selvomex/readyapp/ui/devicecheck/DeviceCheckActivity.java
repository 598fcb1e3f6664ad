/*
 * Runs a device-check wizard in one fragment container. Each step fragment reports back through a
 * listener interface that this activity implements, and the activity stores what that step
 * produced (connection type, serial number, endpoint device, radio protocol, installation type,
 * GPS, timestamps) and then commits the next fragment. FeatureFlags.isRequestDeviceFlowEnabled
 * chooses between two routes: a request-device route that starts from a serial number, and a
 * connection-type route (BTO, BCU or BUTTONS). In the connection-type route, installation mode or
 * push buttons come first, then installation type, then the close-up screen, then service
 * communication. That route ends on a success or failure screen. The flow state is written in
 * onSaveInstanceState and read back in onCreate, so the wizard survives recreation.
 */
package com.selvomex.readyapp.ui.devicecheck;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.util.AppLog;
import app.devices.MeterModel;
import app.meter.reader.model.DeviceAddress;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.radiosurvey.EndpointDevice;
import com.selvomex.readyapp.radiosurvey.InstallationLocation;
import com.selvomex.readyapp.radiosurvey.RadioProtocol;
import com.selvomex.readyapp.installationcheck.radiosurvey.dto.EndpointQualityIndicatorResponse;
import com.selvomex.readyapp.installationcheck.radiosurvey.dto.GPS;
import com.selvomex.readyapp.model.DeviceCheckError;
import com.selvomex.readyapp.model.DeviceData;
import com.selvomex.readyapp.model.DeviceType;
import com.selvomex.readyapp.ui.BaseActivity;
import com.selvomex.readyapp.ui.BcuSelectMeterActivity;
import com.selvomex.readyapp.ui.FeatureFlags;
import com.selvomex.readyapp.ui.SelectMeterFragment;
import com.selvomex.readyapp.util.ResourceStrings;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.cache.MeterRepository;

import java.util.ArrayList;

import org.joda.time.DateTime;

import javax.inject.Inject;

public class DeviceCheckActivity extends BaseActivity
		implements SelectMeterFragment.OnSelectMeterListener, DeviceCheckRequestDeviceFragment.DeviceCheckRequestDeviceListener,
		DeviceCheckSuccessFragment.OnSelectMeterListener, DeviceCheckFailureFragment.OnDeviceCheckFailureListener,
		DeviceCheckSelectConnectionFragment.ConnectionTypeListener, DeviceCheckInstallationModeFragment.OnSetDeviceCheckInstallationModeListener,
		DeviceServiceCommunicationFragment.OnServiceCommunicationListener, DeviceCheckSelectInstallationTypeFragment.InstallationTypeListener,
		DeviceCheckPushButtonsFragment.OnDeviceCheckPushButtonsListener, DeviceCheckCloseUpFragment.OnDeviceCheckCloseUpListener {

	/**
	 * Holds a DeviceType name. It is read both from the launching intent and from the saved state,
	 * and DeviceType.valueOf throws if the string matches no constant.
	 */
	public static final String CONNECTION_TYPE_EXTRA = "connection_type_extra";
	/**
	 * Bundle keys for the flow state kept across activity recreation.
	 */
	private static final String GPS_EXTRA = "gps_extra";
	private static final String ENDPOINT_DEVICE_EXTRA = "endpoint_device_extra";
	private static final String SYSTEM_IDENTIFIER_EXTRA = "system_identifier_extra";
	private static final String INSTALLATION_MODE_ACTIVATION_EXTRA = "installation_mode_activation_extra";
	private static final String EVALUATION_INTERVAL_START = "evaluation_interval_start";
	private static final String INSTALLATION_TYPE_EXTRA = "installation_type_extra";
	private static final String INSTALLATION_MODE_SUPPORTED = "installation_mode_supported";
	/**
	 * Read only from the launching intent. When present with the request-device flag on, the first
	 * screen is the request-device screen for that serial number.
	 */
	private static final String SERIAL_NUMBER_EXTRA = "serial_number_extra";

	private static final String TAG = "DeviceCheckActivity";
	/**
	 * onActivityResult matches this code to recognise the result of the BCU meter-selection
	 * activity.
	 */
	private static final int BCU_SELECT_METER_REQUEST_CODE = 5;

	/**
	 * Injected at the start of onCreate, or set directly through DeviceCheckActivityBinder.
	 * showPushButtonsFragment uses it to look up the meter.
	 */
	@Inject
	MeterRepository deviceCache;

	/**
	 * Fragment last placed in the container. Every show method assigns it before calling
	 * commitFragment, which reads it.
	 */
	private Fragment currentFragment = null;

	private GPS gps;

	/**
	 * Used when no installation type has been confirmed or restored.
	 */
	private InstallationLocation installationType = InstallationLocation.IndoorAtFirstFloorOrAbove;
	/**
	 * Set by the push-buttons step and by the BCU selection result. Read by the close-up and
	 * installation-type screens, so it stays null in the BTO route unless an earlier step set it.
	 */
	private String selectedSerialNumber = null;
	/**
	 * Epoch milliseconds from DateTime.now(). It is set when installation mode is activated or the
	 * buttons are confirmed, and set to 0 when installation mode is unsupported.
	 * onCloseUpConfirmed may overwrite it.
	 */
	private long installationModeActivationTime;
	/**
	 * Set to the current time each time the close-up step is confirmed or a re-evaluation is
	 * requested.
	 */
	private long evaluationIntervalStart;

	private DeviceType connectionType;
	private boolean installationModeSupported;
	/**
	 * Saved as the int from convert() and rebuilt with RadioProtocol.fromValue. If it was null at
	 * save time, the key is absent and restore falls back to Wildcard.
	 */
	private RadioProtocol systemIdentifier;
	private EndpointDevice endpointDevice;

	/**
	 * Filled by initMeterTypeNames in onCreate and handed to the BCU selection activity and to
	 * SelectMeterFragment in the BUTTONS route.
	 */
	private ArrayList<String> meterTypeNames = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		((App) getApplicationContext()).getAppDatabase().inject(this);

		super.onCreate(savedInstanceState);

		AppLog.logInfo(TAG, "onCreate()");

		setContentView(R.layout.activity_device_check);

		// Must run before startConnectionFlow below, which passes this list on.
		initMeterTypeNames();

		// Saved state wins over the intent. Missing keys fall back to UNKNOWN,
		// IndoorAtFirstFloorOrAbove, Wildcard and true, and the timestamps fall back to 0.
		if (savedInstanceState != null) {
			connectionType = DeviceType.valueOf(
					savedInstanceState.getString(CONNECTION_TYPE_EXTRA, DeviceType.UNKNOWN.name()));
			installationType = InstallationLocation.valueOf(
					savedInstanceState.getString(INSTALLATION_TYPE_EXTRA, InstallationLocation.IndoorAtFirstFloorOrAbove.name()));
			endpointDevice = savedInstanceState.getParcelable(ENDPOINT_DEVICE_EXTRA);
			systemIdentifier = RadioProtocol.fromValue(savedInstanceState.getInt(SYSTEM_IDENTIFIER_EXTRA,
					RadioProtocol.Wildcard.convert()));
			gps = savedInstanceState.getParcelable(GPS_EXTRA);
			installationModeActivationTime = savedInstanceState.getLong(INSTALLATION_MODE_ACTIVATION_EXTRA);
			evaluationIntervalStart = savedInstanceState.getLong(EVALUATION_INTERVAL_START);
			installationModeSupported = savedInstanceState.getBoolean(INSTALLATION_MODE_SUPPORTED, true);
		} else if (getIntent() != null && getIntent().hasExtra(CONNECTION_TYPE_EXTRA)) {
			connectionType = DeviceType.valueOf(getIntent().getStringExtra(CONNECTION_TYPE_EXTRA));
		} else {
			connectionType = DeviceType.UNKNOWN;
		}

		// After recreation, the fragment manager has already restored the fragment in the
		// container, so a new first screen is built only on a fresh launch.
		currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

		if (currentFragment == null) {
			AppLog.logInfo(TAG, "No fragment found, creating new");
			// Request-device route: a serial number in the intent skips meter selection.
			// Connection-type route: UNKNOWN asks for a connection type first.
			if (FeatureFlags.isRequestDeviceFlowEnabled()) {
				if (getIntent() != null && getIntent().hasExtra(SERIAL_NUMBER_EXTRA)) {
					showRequestDeviceFragment(getIntent().getStringExtra(SERIAL_NUMBER_EXTRA), false);
				} else {
					currentFragment = SelectMeterFragment.newInstance(true, null, true,
							FeatureFlags.isSelectMeterOptionEnabled());
					commitFragmentWithoutAnimation();
				}
			} else {
				if (connectionType == DeviceType.UNKNOWN) {
					showSelectConnectionFragment();
				} else {
					startConnectionFlow();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppLog.logInfo(TAG, "onResume()");
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppLog.logInfo(TAG, "onPause()");
	}

	/**
	 * connectionType is never null here, because every branch of onCreate assigns it.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(CONNECTION_TYPE_EXTRA, connectionType.name());
		outState.putParcelable(GPS_EXTRA, gps);
		outState.putLong(INSTALLATION_MODE_ACTIVATION_EXTRA, installationModeActivationTime);
		outState.putParcelable(ENDPOINT_DEVICE_EXTRA, endpointDevice);
		if (systemIdentifier != null) {
			outState.putInt(SYSTEM_IDENTIFIER_EXTRA, systemIdentifier.convert());
		}
		outState.putLong(EVALUATION_INTERVAL_START, evaluationIntervalStart);
		outState.putBoolean(INSTALLATION_MODE_SUPPORTED, installationModeSupported);
	}

	/**
	 * With the request-device flag on, the connection type is ignored. Otherwise BUTTONS goes to
	 * the push-buttons screen and every other type goes to the installation-mode screen.
	 */
	@Override
	public void onMeterSelected(String serialNumber) {
		AppLog.logInfo(TAG, "onMeterSelected: " + serialNumber);
		if (FeatureFlags.isRequestDeviceFlowEnabled()) {
			showRequestDeviceFragment(serialNumber, true);
		} else {
			if (connectionType == DeviceType.BUTTONS) {
				showPushButtonsFragment(serialNumber);
			} else {
				showInstallationFragment(serialNumber, true);
			}
		}
	}

	/**
	 * The flag only decides whether commitFragment plays the slide animations; nothing is added to
	 * a back stack.
	 */
	private void showRequestDeviceFragment(String serialNumber, boolean addToBackstack) {
		AppLog.logInfo(TAG, "showDeviceCheckRequestDeviceFragment: " + serialNumber);
		currentFragment = DeviceCheckRequestDeviceFragment.newInstance(serialNumber);
		commitFragment(addToBackstack);
	}

	/**
	 * A radio-survey communication error repeats service communication with the stored state.
	 * Other errors go back to the close-up screen (BUTTONS) or the installation-mode screen.
	 */
	@Override
	public void onRetryRequested(String serialNumber, DeviceCheckError error) {
		AppLog.logInfo(TAG, "onRetry: " + serialNumber);
		if (FeatureFlags.isRequestDeviceFlowEnabled()) {
			showRequestDeviceFragment(serialNumber, false);
		} else {
			if (error == DeviceCheckError.COMMUNICATION_ERROR_RADIO_SURVEY) {
				showServiceCommunicationFragment();
			} else {
				if (connectionType == DeviceType.BUTTONS) {
					showCloseUpInstallationFragment();
				} else {
					showInstallationFragment(serialNumber, true);
				}
			}
		}
	}

	@Override
	public void onDeviceCheckFailed(String serialNumber, DeviceCheckError error) {
		AppLog.logInfo(TAG, "onDeviceCheckFailure: " + serialNumber + " error: " + error);
		showDeviceCheckFailureFragment(serialNumber, error);
	}

	@Override
	public void onStopRequested() {
		finish();
	}

	@Override
	public void onDismissed() {
		finish();
	}

	/**
	 * Reuses the close-up path, so re-evaluation resets evaluationIntervalStart and goes straight
	 * to service communication without redoing installation mode.
	 */
	@Override
	public void onReEvaluateRequested() {
		AppLog.logInfo(TAG, "onReEvaluateMeter");
		onCloseUpConfirmed();
	}

	@Override
	public void onDeviceCheckSucceeded(DeviceData deviceData) {
		AppLog.logInfo(TAG, "onDeviceCheckSuccess: " + deviceData);
		currentFragment = DeviceCheckSuccessFragment.newInstanceForDevice(deviceData);
		commitFragment(true);
	}

	@Override
	public void onQualityIndicatorReceived(EndpointQualityIndicatorResponse response) {
		AppLog.logInfo(TAG, "onServiceCommunicationCompleted");
		// Passes the stored activation time so the success screen receives the same timestamp the
		// failure screen gets.
		currentFragment = DeviceCheckSuccessFragment.newInstanceForEndpoint(response, installationModeActivationTime);
		commitFragment(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == BCU_SELECT_METER_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				// The picked device arrives under the "MbusDevice" extra, and its label is used as
				// the serial number from here on.
				DeviceAddress device = (DeviceAddress) data.getSerializableExtra("MbusDevice");
				if (device == null) {
					return;
				}

				selectedSerialNumber = device.label;
				AppLog.logInfo(TAG, "User selected meter: " + selectedSerialNumber);

				// Posting moves the fragment commit to a later main-thread message, instead of
				// committing inside onActivityResult, which runs before the activity is resumed.
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					public void run() {
						showInstallationFragment(selectedSerialNumber, true);
					}
				});

			}
		} else {
			// Other request codes go to the superclass so that results for fragments and the base
			// activity are still delivered.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * The push-buttons route has no installation-mode screen to report an endpoint, so the
	 * endpoint is built from the cached meter and the protocol is set to Wildcard.
	 */
	private void showPushButtonsFragment(String serialNumber) {
		AppLog.logInfo(TAG, "showDeviceCheckPushButtonsFragment: " + serialNumber);
		this.selectedSerialNumber = serialNumber;
		CachedMeter meter = deviceCache.getMeterBySerialNumber(serialNumber);
		endpointDevice = new EndpointDevice(meter);
		systemIdentifier = RadioProtocol.Wildcard;
		currentFragment = DeviceCheckPushButtonsFragment.newInstance(meter);
		commitFragment(true);
	}

	private void showCloseUpInstallationFragment() {
		AppLog.logInfo(TAG, "showDeviceCheckCloseUpInstallationFragment");
		// Takes the serial number from the field rather than from a parameter, so it shows
		// whatever selectedSerialNumber holds at that moment.
		currentFragment = DeviceCheckCloseUpFragment.newInstance(selectedSerialNumber);
		commitFragment(true);
	}

	private void showInstallationFragment(String serialNumber, boolean showBackButton) {
		AppLog.logInfo(TAG, "showDeviceCheckInstallationFragment: " + serialNumber + ", " + connectionType.name());
		currentFragment = DeviceCheckInstallationModeFragment.newInstance(serialNumber, connectionType);
		commitFragment(showBackButton);
	}

	private void showDeviceCheckFailureFragment(String serialNumber, DeviceCheckError error) {
		AppLog.logInfo(TAG, "showDeviceCheckFailureFragment: " + serialNumber + " error: " + error);
		// Passes the activation time so the failure screen can decide whether re-evaluation is
		// still allowed.
		currentFragment = DeviceCheckFailureFragment.newInstance(serialNumber, error, installationModeActivationTime);
		commitFragmentWithoutAnimation();
	}

	/**
	 * Packs all the stored state. It expects onCloseUpConfirmed to have set
	 * evaluationIntervalStart first.
	 */
	private void showServiceCommunicationFragment() {
		AppLog.logInfo(TAG, "showDeviceCheckServiceCommunicationFragment");
		currentFragment = DeviceServiceCommunicationFragment.newInstance(endpointDevice, systemIdentifier,
				installationType, gps, evaluationIntervalStart, installationModeActivationTime, installationModeSupported);
		commitFragment(true);
	}

	private void commitFragmentWithoutAnimation() {
		commitFragment(false);
	}

	/**
	 * replace removes whatever is in the container. showBackButton only selects the forward and
	 * pop slide animations.
	 */
	private void commitFragment(boolean showBackButton) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (showBackButton) {
			transaction.setCustomAnimations(
					R.anim.slide_in_from_right,
					R.anim.slide_out_to_left,
					R.anim.pop_slide_in_from_right,
					R.anim.pop_slide_out_to_left);
		}
		transaction.replace(R.id.fragment_container, currentFragment);
		transaction.commit();
	}

	@Override
	public void onConnectionTypeSelected(DeviceType type) {
		AppLog.logInfo(TAG, "onInitiationTypeSelected: " + type.name());

		connectionType = type;

		startConnectionFlow();
	}

	/**
	 * BTO opens installation mode with no serial number, BCU leaves for the selection activity
	 * (the result returns through onActivityResult), and BUTTONS opens meter selection. Any other
	 * type does nothing.
	 */
	private void startConnectionFlow() {
		if (connectionType == DeviceType.BTO) {
			showInstallationFragment(null, true);
		} else if (connectionType == DeviceType.BCU) {
			// Both branches open BcuSelectMeterActivity. Only the flag-off branch passes
			// meterTypeNames through newIntent.
			Intent mbusDeviceListActivity = FeatureFlags.isRequestDeviceFlowEnabled() ?
					new Intent(this, com.selvomex.readyapp.ui.BcuSelectMeterActivity.class) :
					BcuSelectMeterActivity.newIntent(this, meterTypeNames);
			startActivityForResult(mbusDeviceListActivity, BCU_SELECT_METER_REQUEST_CODE);
		} else if (connectionType == DeviceType.BUTTONS) {
			currentFragment = SelectMeterFragment.newInstance(false, meterTypeNames, false,
					FeatureFlags.isSelectMeterOptionEnabled());
			commitFragmentWithoutAnimation();
		}
	}

	/**
	 * Builds seven display names, one per listed MeterModel, in a fixed order.
	 */
	private void initMeterTypeNames() {
		meterTypeNames.add(ResourceStrings.getDeviceTypeName(this, MeterModel.Multical403));
		meterTypeNames.add(ResourceStrings.getDeviceTypeName(this, MeterModel.Multical603));
		meterTypeNames.add(ResourceStrings.getDeviceTypeName(this, MeterModel.Multical803));
		meterTypeNames.add(ResourceStrings.getDeviceTypeName(this, MeterModel.Multical603M));
		meterTypeNames.add(ResourceStrings.getDeviceTypeName(this, MeterModel.Multical803M));
		meterTypeNames.add(ResourceStrings.getDeviceTypeName(this, MeterModel.FlowIQGateway));
		meterTypeNames.add(ResourceStrings.getDeviceTypeName(this, MeterModel.Unknown));
	}

	@Override
	public void onInstallationModeActivated(EndpointDevice endpointDevice, RadioProtocol systemIdentifier ) {
		AppLog.logInfo(TAG, "onInstallationModeStarted: " + endpointDevice + ", " + systemIdentifier);
		// Stamps activation time now. The failure screen later compares against it to allow or
		// block re-evaluation.
		installationModeActivationTime = DateTime.now().getMillis();
		this.endpointDevice = endpointDevice;
		this.systemIdentifier = systemIdentifier;
		this.installationModeSupported = true;
		showSelectInstallationTypeFragment();
	}

	@Override
	public void onInstallationModeUnsupported(EndpointDevice endpointDevice, RadioProtocol systemIdentifier) {
		AppLog.logInfo(TAG, "onInstallationModeNotSupported: " + endpointDevice + ", " + systemIdentifier);
		// 0 marks "no activation". onCloseUpConfirmed later replaces it with the evaluation start
		// because installationModeSupported is false.
		installationModeActivationTime = 0;
		this.endpointDevice = endpointDevice;
		this.systemIdentifier = systemIdentifier;
		this.installationModeSupported = false;
		showSelectInstallationTypeFragment();
	}

	@Override
	public void onDeviceCheckError(String serialNumber, DeviceCheckError error) {
		AppLog.logInfo(TAG, "onInstallationModeFailed: " + serialNumber + ", " + error.name());
		showDeviceCheckFailureFragment(serialNumber, error);
	}

	@Override
	public void onInstallationTypeConfirmed(InstallationLocation type, GPS gps) {
		AppLog.logInfo(TAG, "onInstallationTypeSelected: " + type.name());
		installationType = type;
		this.gps = gps;
		showCloseUpInstallationFragment();
	}

	@Override
	public void onCommunicationError(String serialNumber, DeviceCheckError error) {
		AppLog.logInfo(TAG, "onServiceCommunicationFailed: " + serialNumber + ", " + error.name());
		showDeviceCheckFailureFragment(serialNumber, error);
	}

	@Override
	public void onCloseUpConfirmed() {
		AppLog.logInfo(TAG, "onInstallationClosed");
		evaluationIntervalStart = DateTime.now().getMillis();
		// without installation mode, the evaluation start also counts as activation time
		if (!installationModeSupported) {
			// Example: if the close-up is confirmed at 1700000000000 ms, both the evaluation start
			// and the activation time become 1700000000000.
			installationModeActivationTime = evaluationIntervalStart;
		}
		showServiceCommunicationFragment();
	}

	@Override
	public void onPushButtonsConfirmed() {
		AppLog.logInfo(TAG, "onPushButtonsDone");
		// installationModeSupported is not changed here. On a fresh launch with no
		// installation-mode callback it is false, so onCloseUpConfirmed will replace this
		// timestamp with the evaluation start.
		installationModeActivationTime = DateTime.now().getMillis();
		showSelectInstallationTypeFragment();
	}

	private void showSelectInstallationTypeFragment() {
		AppLog.logInfo(TAG, "showDeviceCheckSelectInstallationTypeFragment");
		// Uses selectedSerialNumber, which may be null in the BTO route.
		currentFragment = DeviceCheckSelectInstallationTypeFragment.newInstance(selectedSerialNumber);
		commitFragment(true);
	}

	private void showSelectConnectionFragment() {
		AppLog.logInfo(TAG, "showDeviceCheckSelectConnectionFragment");
		currentFragment = DeviceCheckSelectConnectionFragment.newInstance();
		commitFragmentWithoutAnimation();
	}
}
