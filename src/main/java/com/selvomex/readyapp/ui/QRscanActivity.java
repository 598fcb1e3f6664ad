/*
 * Scans barcodes with the camera view and acts on an accepted result according to the requestCode
 * extra. For 1 and 2, the text must start with "KAM" and parse into PcSettings. If those settings
 * differ from the stored ones, the user is first asked to clean the database; a device name dialog
 * then starts a sync whose success stores the settings (or, for 2, exports them) and returns
 * RESULT_OK. For 3, the raw text is returned under "meter_barcode". The camera resumes only after
 * the Wi-Fi check in onResume reports Wi-Fi or another connection.
 */
package com.selvomex.readyapp.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.error.CommandException;
import com.selvomex.readyapp.error.ConnectionException;
import com.selvomex.readyapp.sync.PcSettings;
import com.selvomex.readyapp.sync.RegisterMobileManagerImpl;
import com.selvomex.readyapp.sync.SyncFactory;
import com.selvomex.readyapp.sync.SyncLauncher;
import com.selvomex.readyapp.ui.synchronization.StatusMessageFragment;
import com.selvomex.readyapp.util.AndroidUtils;
import com.selvomex.readyapp.util.DebugExport;
import com.selvomex.readyapp.util.ErrorMessages;
import com.selvomex.readyapp.util.NetworkUtils;
import com.selvomex.readyapp.cache.MeterRepository;

import app.util.AppLog;

import java.util.List;

public final class QRscanActivity extends WifiCheckActivity {

	/**
	 * syncClient, database and meterRepository are not assigned in this class; onCreate passes the
	 * activity to inject before anything reads them.
	 */
	SyncFactory syncClient;

	PersistenceManager database;

	MeterRepository meterRepository;

	/**
	 * READY is the only state in which onBarcodeResult accepts a scan. A scan moves the state to
	 * PROCESSING, and onError moves it to ERROR_DIALOG. It returns to READY through the error
	 * dialogs' OK buttons, the cancel buttons of the warning and name dialogs, a rejected QR
	 * prefix, or the sync's onFinish.
	 */
	private enum ScanState {
		PROCESSING,
		ERROR_DIALOG,
		READY
	}

	private ScanState scanState;

	private CompoundBarcodeView barcodeView;
	private SyncLauncher.SyncHandle syncTask;
	private SyncLauncher.SyncCallback syncListener;
	private PcSettings pcSettings;
	/**
	 * Read from the "requestCode" extra in onCreate; getInt gives 0 when the extra is absent.
	 * onBarcodeResult handles 1, 2 and 3, and for other values a scan only sets PROCESSING.
	 */
	private int requestCode;
	/**
	 * Holds whichever progress dialog is showing, for either database cleaning or server
	 * configuration. Each callback dismisses it if it is set.
	 */
	private ProgressDialog progressDialog;
	private TextView statusText;


	/**
	 * Receives the outcome of the cleanDatabase call started from the server change warning.
	 */
	public class DatabaseCleanCallback implements PersistenceManager.PersistenceListener {
		@Override
		public void onCleanSucceeded() {
			// The meter repository is reset and securityManager restarted before asking for the device name.
			meterRepository.reset();
			securityManager.stop();
			securityManager.start();

			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			showDeviceNameDialog();
		}

		@Override
		public void onCleanFailed() {
			meterRepository.reset();
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			showErrorDialog(R.string.error, R.string.failed_to_clean_database);
		}
	}

	public class SyncResultListener implements SyncLauncher.SyncCallback {

		@Override
		public void onSuccess(SyncLauncher.SyncHandle handle) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			// Settings are kept only once the sync has succeeded. The stored device name is cleared
			// and the screen closes with RESULT_OK.
			if (requestCode == 2) {
				DebugExport.exportSettingsForTest(getApplicationContext(), pcSettings);
			} else {
				RegisterMobileManagerImpl.saveSettings(database, pcSettings);
			}

			// Delete the device name
			database.setSecureString("device_name", null);

			setResult(RESULT_OK);
			finish();
		}

		@Override
		public void onFailure(SyncLauncher.SyncHandle h) {
			// A null handle is reported as a plain Exception, so onError still shows a message.
			onError(h == null ? new Exception() : h.getError());
		}

		@Override
		public void onFinish(SyncLauncher.SyncHandle h) {
			// Returns scanning to READY so the next result is accepted, and dismisses any progress
			// dialog.
			scanState = ScanState.READY;

			if (progressDialog != null) {
				progressDialog.dismiss();
			}

		}

		@Override
		public void onError(Exception e) {
			// The title and message come from ErrorMessages, based on the exception. Any exception
			// thrown while building or showing them is caught, and scanState stays ERROR_DIALOG
			// until the dialog's OK is tapped.
			scanState = ScanState.ERROR_DIALOG;
			try {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				ErrorMessages.ErrorMessage msg = ErrorMessages.fromException(
						e, QRscanActivity.this.getApplicationContext());
				showErrorMessage(msg.title, msg.message);
			} catch (Exception ex) {
				// ignore
			}
		}

		@Override
		public void onResult(SyncLauncher.SyncHandle handle,
							 SyncLauncher.SyncToken token) {
		}
	}

	/**
	 * Shown when the scanned settings differ from the stored ones. OK starts cleanDatabase with a
	 * DatabaseCleanCallback and shows a non-cancelable progress dialog until the callback
	 * dismisses it; cancel returns scanState to READY.
	 */
	private void showWifiWarning() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setIcon(R.drawable.ic_dialog_alert_holo_light);
		alert.setTitle(R.string.change_server_title);
		alert.setMessage(R.string.change_server_message);

		alert.setPositiveButton(getString(android.R.string.ok), (dialog, whichButton) -> {
			database.cleanDatabase(new DatabaseCleanCallback());
			dialog.dismiss();

			progressDialog = new ProgressDialog(QRscanActivity.this);
			progressDialog.setTitle(getString(R.string.cleaning_database_title));
			progressDialog.setMessage(getString(R.string.cleaning_database_message));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		});

		alert.setNegativeButton(getString(android.R.string.cancel), (dialog, whichButton) -> {
			scanState = ScanState.READY;
			dialog.dismiss();
		});

		alert.create();
		alert.show();
	}

	/**
	 * Asks for a device name, prefilled with Build.MODEL. Back and outside touches cannot dismiss
	 * the dialog, so only its buttons close it: OK starts the sync and shows a progress dialog,
	 * and cancel returns scanState to READY.
	 */
	private void showDeviceNameDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_device_name);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		final EditText name = (EditText) dialog.findViewById(R.id.device_name);

		name.setText(Build.MODEL);
		Button okButton = (Button) dialog.findViewById(R.id.dialog_ok);
		Button cancelButton = (Button) dialog.findViewById(R.id.dialog_cancel);

		okButton.setOnClickListener(v -> {
			String deviceName = name.getText().toString();
			String androidId = AndroidUtils.getAndroidId(getContentResolver());

			// The handle is kept so later scans can check whether a sync is IN_PROGRESS and can
			// cancel it.
			syncTask = syncClient.createLauncher(pcSettings).start(
					syncListener,
					pcSettings,
					deviceName,
					androidId);

			dialog.dismiss();

			progressDialog = new ProgressDialog(QRscanActivity.this);
			progressDialog.setTitle(getString(R.string.configuring_server_title));
			progressDialog.setMessage(getString(R.string.configuring_server));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		});

		cancelButton.setOnClickListener(v -> {
			scanState = ScanState.READY;
			dialog.dismiss();
		});

		dialog.show();
		Window window = dialog.getWindow();
		if (window != null) {
			// Stretches the dialog to full width, with its height fitting the content.
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		}

		// Show the keyboard after a short delay
		new Handler().postDelayed(() -> {
			// Runs 100 ms after the dialog is shown and asks, with SHOW_IMPLICIT, for the keyboard
			// on the name field.
			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (mgr != null) {
				mgr.showSoftInput(name, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 100);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		((App) getApplicationContext()).getAppDatabase().inject(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrscan);
		statusText = (TextView) findViewById(R.id.qr_scan_status);
		barcodeView = (CompoundBarcodeView) findViewById(R.id.barcode_scanner);
		// decodeContinuous reports every decode to barcodeCallback, so repeated results are
		// filtered by scanState in onBarcodeResult rather than by the scanner.
		barcodeView.decodeContinuous(barcodeCallback);
		syncListener = new SyncResultListener();

		scanState = ScanState.READY;
		if (getIntent() != null && getIntent().getExtras() != null) {
			requestCode = getIntent().getExtras().getInt("requestCode");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key events are offered to the barcode view first; the activity's default handling runs
		// only if the view does not consume them.
		return (barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The camera is paused here and resumed only from the Wi-Fi callbacks, not directly in
		// onResume.
		barcodeView.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		checkWifiAndProceed();
	}

	@Override
	protected void onWifiAvailable() {
		barcodeView.resume();
	}

	@Override
	protected void onWifiUnavailable() {

		// Without Wi-Fi, any other connected network still lets scanning resume.
		if (NetworkUtils.isNetworkConnected(this)) {
			barcodeView.resume();
			return;
		}

		// With no connection at all, a status dialog explains the error, and its OK button closes
		// the activity.
		ErrorMessages.ErrorMessage errorMessage = ErrorMessages.fromException(
				new CommandException("No network connectivity available"), this);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		StatusMessageFragment dialog = StatusMessageFragment.newInstance();
		dialog.setTitle(errorMessage.title);
		dialog.setMessage(errorMessage.message);

		dialog.addButton(getString(R.string.ok),
				R.drawable.ic_btn_cancel,
				this::finish);
		dialog.show(ft, "no_wifi_dialog");
	}

	private BarcodeCallback barcodeCallback = new BarcodeCallback() {

		@Override
		public void barcodeResult(BarcodeResult result) {
			if (result.getBarcodeFormat() != null) {
				AppLog.logDebug("QRscanActivity", String.format("BarcodeFormat: %s Content: %s", result.getBarcodeFormat().name(), result.getText()));
				// UPC_E results are dropped. So are results where getText() or getBarcodeFormat() is null; none of
				// these reach onBarcodeResult.
				if (result.getBarcodeFormat() == BarcodeFormat.UPC_E) {
					AppLog.logDebug("QRscanActivity", "BarcodeFormat UPC_E ignored");
				} else if (result.getText() != null) {
					onBarcodeResult(result);
				}
			}
		}

		@Override
		public void possibleResultPoints(List<ResultPoint> resultPoints) {
		}
	};

	/**
	 * Takes string resource ids, while showErrorMessage below does the same for plain strings.
	 * Both reset scanState to READY on OK.
	 */
	private void showErrorDialog(int title, int message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(QRscanActivity.this);

		alert.setIcon(R.drawable.ic_dialog_alert_holo_light);
		alert.setTitle(title);
		alert.setMessage(message);

		alert.setPositiveButton(getString(android.R.string.ok), (dialog, whichButton) -> {
			scanState = ScanState.READY;
			dialog.dismiss();
		});

		alert.create();
		alert.show();
	}

	private void showErrorMessage(String title, String message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(QRscanActivity.this);

		alert.setIcon(R.drawable.ic_dialog_alert_holo_light);
		alert.setTitle(title);
		alert.setMessage(message);

		alert.setPositiveButton(getString(android.R.string.ok), (dialog, whichButton) -> {
			scanState = ScanState.READY;
			dialog.dismiss();
		});

		alert.create();
		alert.show();
	}

	public void onBarcodeResult(BarcodeResult result) {
		// Results arriving before onCreate has set scanState are ignored.
		if (scanState == null) {
			return;
		}

		if (scanState != ScanState.READY) {
			return;
		}

		// Ignore further results while this one is processed
		scanState = ScanState.PROCESSING;

		// If a sync is still running, scanState stays PROCESSING and this result is dropped; the
		// sync's onFinish makes it READY again.
		if (syncTask != null
				&& syncTask.getState() == SyncLauncher.SyncState.IN_PROGRESS) {
			return;
		}

		String qrString = result.getText();

		if ((requestCode == 1) ||
				(requestCode == 2)) {

			// Text without the "KAM" prefix is rejected without a dialog. Scanning stays open, and
			// the status line says the code is not valid.
			if (!qrString.startsWith("KAM")) {
				scanState = ScanState.READY;
				statusText.setText(getString(R.string.qr_code_not_valid));
				return;
			}

			// parseQrString returns null for text it cannot parse. onError then shows the message
			// and sets ERROR_DIALOG until the user taps OK.
			pcSettings = PcSettings.parseQrString(qrString);
			if (pcSettings == null) {
				// This is a corrupt qr code
				syncListener.onError(new ConnectionException());
				return;
			}

			if (syncTask != null) {
				// Any earlier sync that is not IN_PROGRESS is cancelled before a new one can
				// start.
				syncTask.cancel();
			}

			// Ask user to confirm deletion of old database
			if (RegisterMobileManagerImpl.settingsChanged(database, pcSettings)) {
				showWifiWarning();
			} else {
				showDeviceNameDialog();
			}
		} else if (requestCode == 3) {
			// Request 3 skips all server handling and returns the scanned text as the
			// "meter_barcode" extra.
			Intent eanResult = new Intent();
			eanResult.putExtra("meter_barcode", qrString);
			setResult(RESULT_OK, eanResult);
			finish();
		}
	}
}
