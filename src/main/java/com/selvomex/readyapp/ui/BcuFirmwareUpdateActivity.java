/*
 * Drives the firmware update screen for one reader device. onResume looks the device up by the
 * "device_address" intent extra, registers both listeners and draws the layout for the device
 * state machine's current state. After that, the BCU callbacks switch the screen between the
 * confirm, low-battery, uploading, done, error and app-update layouts. Each show method records a
 * local UpdateState and sets the headline, status text, progress bar and both buttons. The
 * listeners are removed in onPause, so callbacks only change the screen while it is resumed.
 */
package com.selvomex.readyapp.ui;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selvomex.androidutils.bcumanager.BcuDeviceCallbacks;
import com.selvomex.androidutils.bcumanager.BcuStateMachine;
import com.selvomex.androidutils.reader.ReaderDevice;
import com.selvomex.androidutils.reader.ReaderDeviceCallback;
import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.ui.dialog.DialogManager;
import com.selvomex.readyapp.util.AndroidUtils;

import javax.inject.Inject;

import app.util.AppLog;
import app.telegram.model.KmpPacket;
import telegram.TelegramSnapshot;

public class BcuFirmwareUpdateActivity extends BaseActivity {

	private ReaderDevice device;
	private ReaderEventListener connectionListener;
	private UpdateStateListener updateStateListener;
	/**
	 * Mirrors the last layout shown. The cancel button reads it to skip cancelling once the upload
	 * is done, reportProgress reads it to avoid redrawing the layout, and it is saved and restored
	 * by ordinal.
	 */
	private UpdateState state = UpdateState.None;

	private Button okButton;
	private Button cancelButton;
	private TextView headlineView;
	private TextView statusView;
	private ProgressBar progressBar;

	@Inject
	ReaderManager deviceManager;

	@Override
	public void onBackPressed() {
		// Back, the cancel button and the home item all ask the manager to cancel the upload
		// before the screen closes.
		deviceManager.cancelFirmwareUpload(device);
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		((App) this.getApplicationContext()).getAppDatabase().inject(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bcu_firmware_update);

		if (savedInstanceState != null) {
			// Restores by ordinal, so the constant order of UpdateState must stay fixed: with the
			// current order a saved 5 maps to UploadDone and a saved 6 maps to UploadError.
			state = UpdateState.values()[savedInstanceState.getInt("State")];
		}

		headlineView = (TextView) findViewById(R.id.textFirmwareHeadline);
		statusView = (TextView) findViewById(R.id.textFirmwareStatus);
		// Placeholder text only; onResume replaces it with the layout for the device's real state
		// once the device is found.
		statusView.setText(R.string.do_you_want_to_start_firmware_update);
		okButton = (Button) findViewById(R.id.buttonOk);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (device == null || device.getStateHandler() == null) {
						finish();
					}
					// The action is chosen from the live state machine state, not from the local
					// UpdateState. For the upload-needed and upload-error states, the upload
					// starts and the uploading layout is drawn at once. For low battery, the
					// upload is retried and the layout is left for the callbacks to update. For an
					// app update, the store listing for this package is opened.
					switch (device.getStateHandler().getCurrentState()) {
					case FirmwareUploadNeeded:
					case FirmWareUploadError:
						deviceManager.startFirmwareUpload(device);
						showUploading();
						break;
					case BatteryLevelToLow:
						deviceManager.startFirmwareUpload(device);
						break;
					case AppUpdateNeeded:
						if (!AndroidUtils.openGooglePlay(BcuFirmwareUpdateActivity.this, getPackageName())) {
							Toast.makeText(BcuFirmwareUpdateActivity.this, getString(R.string.google_play_not_found), Toast.LENGTH_LONG).show();
						}
						break;
					default:
						AppLog.logVerbose("BcuFirmwareUpdateActivity", "Critical error: an invisible button was pressed");
						finish();
					}
				} catch (Exception e) {
					AppLog.logVerbose("BcuFirmwareUpdateActivity", "Failed to handle on click");
					finish();
				}
			}
		});

		cancelButton = (Button) findViewById(R.id.buttonCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Once the done layout is showing, the button only closes the screen and sends no
				// cancel request.
				if (state != UpdateState.UploadDone) {
					if (device != null) {
						deviceManager.cancelFirmwareUpload(device);
					}
				}
				finish();
			}
		});

		progressBar = (ProgressBar) findViewById(R.id.progressBarFirmwareUpdate);

		App app = (App) getApplication();
		connectionListener = new ReaderEventListener();
		updateStateListener = new UpdateStateListener();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			deviceManager.cancelFirmwareUpload(device);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		if (deviceManager != null) {
			deviceManager.removeConnectionListener(connectionListener);
			deviceManager.removeBcuListener(updateStateListener);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (deviceManager != null) {
			final String deviceAddress = getIntent().getStringExtra("device_address");
			// The device is looked up again on every resume, so a device that is no longer known
			// leaves the listeners unregistered and the layout unchanged.
			device = deviceManager.getDeviceByAddress(deviceAddress);
			if (device != null) {
				deviceManager.addConnectionListener(connectionListener);
				deviceManager.removeBcuListenerOrAdd(updateStateListener);
				// Only four state machine states have a layout here; in any other state the screen
				// keeps its current layout.
				showState(device.getStateHandler().getCurrentState());
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
		super.onSaveInstanceState(outState, outPersistentState);
		// Stored as the enum ordinal, which onCreate turns back into an UpdateState.
		outState.putInt("State", this.state.ordinal());
	}

	private void showState(BcuStateMachine.BcuState state) {
		switch (state) {
		case FirmwareUploadNeeded:
			showConfirmState();
			break;
		case BatteryLevelToLow:
			showLowBatteryState();
			break;
		case FirmwareUpload:
			showUploading();
			break;
		// A device that is connected and ready is taken to mean the upload has finished, so it
		// gets the done layout.
		case ConnectedAndReady:
			showUploadDone();
			break;
		}
	}

	/**
	 * Screen states, separate from the state machine's BcuState; their ordinals are what gets
	 * persisted.
	 */
	enum UpdateState {
		None, ConfirmState, AppUpdateState, LowBattery, UploadingFirmware, UploadDone, UploadError
	}

	/**
	 * Of these callbacks, only device loss and device failure react, and both show the
	 * connection-lost dialog.
	 */
	private class ReaderEventListener implements ReaderDeviceCallback {

		@Override
		public void onDeviceConnectionChanged(ReaderDevice device, boolean connected) {

		}

		@Override
		public void onDeviceLost(ReaderDevice device) {
			DialogManager.show(BcuFirmwareUpdateActivity.this, DialogManager.DialogType.BCU_CONNECTION_LOST);
		}

		@Override
		public void onDeviceFailed(ReaderDevice device) {
			DialogManager.show(BcuFirmwareUpdateActivity.this, DialogManager.DialogType.BCU_CONNECTION_LOST);
		}

		@Override
		public void onFrameReceived(ReaderDevice device, byte[] bytesReceived, KmpPacket frame) {
		}

		@Override
		public void onDeviceUpdated(ReaderDevice device) {
		}

		@Override
		public void onDeviceRetrying(ReaderDevice device) {

		}

		@Override
		public void onFrameSent(ReaderDevice device, byte[] framesSent, TelegramSnapshot telegramSentNotifications) {

		}
	}

	/**
	 * Maps each BCU callback to a layout: finish to done, prepare to confirm, startFirmwareUpload
	 * to low battery, reset to error, reject to app update, and progress to uploading.
	 */
	private class UpdateStateListener implements BcuDeviceCallbacks {

		@Override
		public void finishUpload(ReaderDevice device) {
			showUploadDone();
		}

		@Override
		public void prepareDevice(ReaderDevice device) {
			showConfirmState();
		}

		@Override
		public void startFirmwareUpload(ReaderDevice device) {
			showLowBatteryState();
		}

		@Override
		public void resetDevice(ReaderDevice device) {
			showUploadError();
		}

		@Override
		public void reportProgress(ReaderDevice device, int progress) {
			// Redraws the layout only on the first report, because showUploading zeroes the bar.
			// For example, a first report of 30 draws the layout and then sets 30, and a later
			// report of 45 just sets 45.
			if (state != UpdateState.UploadingFirmware) {
				showUploading();
			}
			progressBar.setProgress(progress);
		}

		@Override
		public void rejectFirmware(ReaderDevice device) {
			showAppUpdateState();
		}
	}

	private void showAppUpdateState() {
		state = UpdateState.AppUpdateState;
		progressBar.setProgress(0);
		headlineView.setText(R.string.update);
		statusView.setText(R.string.app_update_needed);
		progressBar.setVisibility(View.GONE);
		okButton.setText(R.string.update);
		okButton.setVisibility(View.VISIBLE);
		cancelButton.setText(R.string.cancel);
		cancelButton.setVisibility(View.VISIBLE);
	}

	private void showConfirmState() {
		state = UpdateState.ConfirmState;
		progressBar.setProgress(0);
		headlineView.setText(R.string.update);
		statusView.setText(R.string.do_you_want_to_start_firmware_update);
		progressBar.setVisibility(View.GONE);
		okButton.setText(R.string.yes);
		okButton.setVisibility(View.VISIBLE);
		cancelButton.setText(R.string.no);
		cancelButton.setVisibility(View.VISIBLE);
	}

	/**
	 * The "try again" button reaches the BatteryLevelToLow branch of the OK handler, which starts
	 * the upload again.
	 */
	private void showLowBatteryState() {
		state = UpdateState.LowBattery;
		headlineView.setText(R.string.error);
		statusView.setText(R.string.bcu_battery_is_low_firmware_update_not_allowed);
		progressBar.setVisibility(View.GONE);
		okButton.setText(R.string.try_again);
		okButton.setVisibility(View.VISIBLE);
		cancelButton.setText(R.string.cancel);
		cancelButton.setVisibility(View.VISIBLE);
	}

	private void showUploadDone() {
		state = UpdateState.UploadDone;
		headlineView.setText(R.string.complete);
		statusView.setText(R.string.bcu_will_automatically_reset_and_reconnect);
		// No other show method clears this checkmark, so it stays on the cancel button once set.
		cancelButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_btn_checkmark, 0, 0, 0);
		progressBar.setVisibility(View.GONE);
		okButton.setVisibility(View.GONE);
		cancelButton.setText(R.string.ok);
		cancelButton.setVisibility(View.VISIBLE);
	}

	/**
	 * A "yes" here goes to the OK handler, where the upload-error state starts the upload again.
	 */
	private void showUploadError() {
		state = UpdateState.UploadError;
		headlineView.setText(R.string.error);
		statusView.setText(R.string.bcu_firmware_update_error_message);
		progressBar.setVisibility(View.GONE);
		okButton.setText(R.string.yes);
		okButton.setVisibility(View.VISIBLE);
		cancelButton.setText(R.string.no);
		cancelButton.setVisibility(View.VISIBLE);
	}

	private void showUploading() {
		state = UpdateState.UploadingFirmware;
		progressBar.setProgress(0);
		headlineView.setText(R.string.update);
		statusView.setText(R.string.bcu_firmware_update_active);
		progressBar.setVisibility(View.VISIBLE);
		okButton.setVisibility(View.GONE);
		cancelButton.setText(R.string.cancel);
		cancelButton.setVisibility(View.VISIBLE);
	}
}
