/*
 * Shows a three-step setup wizard. The first step scans a QR code or skips it, the second syncs,
 * and the third completes. `updateWizardState` shows the one action button for the current step,
 * based on two `LoginManager` checks: whether a server host is set and whether meter readings are
 * licensed. The QR scanner (request 1) and the sync screen (request 2) both return through
 * `onActivityResult`, which reloads the license flags and redraws the wizard. The scanner starts
 * directly when `requestCameraPermission` returns true, and otherwise from the permission callback
 * once the camera permission is granted.
 */
package com.selvomex.readyapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.util.PermissionHelper;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.security.LoginManager;
import com.selvomex.readyapp.ui.synchronization.SyncRetrieveMeasurePointCountActivity;

public class StartupWizardFragment extends Fragment
{
	// Dependencies
	LoginManager securityManager;

	/**
	 * Holds the inflated root view. It is separate from the `container` parameter of
	 * `onCreateView`, which shadows this field there.
	 */
	private ViewGroup container;
	private Button scanQrButton;
	private Button syncButton;
	private Button completeButton;

	private TextView skipScanQrText;
	private TextView titleText;

    private void launchQrScanner()
    {
        // The scanner starts here only when the helper returns true. Otherwise it starts in
        // `onRequestPermissionsResult`.
        if(PermissionHelper.requestCameraPermission(this))
        {
            Intent intent = new Intent(getActivity(), QRscanActivity.class);
            intent.putExtra("requestCode", 1);
            startActivityForResult(intent, 1);
        }
    }

	/**
	 * Needs the views set up in `onCreateView`. It is called from `onActivityCreated`, after a
	 * result arrives, after a skip, and from the host activity's back handler.
	 */
	public void updateWizardState()
	{
		// The checks run in order: server host first, then the license. So an unlicensed install
		// without a host still shows the scan step.
		if(!securityManager.isServerHostSet())
		{
			// Show scan button
			skipScanQrText.setVisibility(View.VISIBLE);
			scanQrButton.setVisibility(View.VISIBLE);
			syncButton.setVisibility(View.GONE);
			completeButton.setVisibility(View.GONE);

			titleText.setText(R.string.wizard_text_scan_qr);
		}
		else if(!securityManager.isMeterReadingsLicensed())
		{
			// Show sync button
			skipScanQrText.setVisibility(View.GONE);
			scanQrButton.setVisibility(View.GONE);
			syncButton.setVisibility(View.VISIBLE);
			completeButton.setVisibility(View.GONE);

			titleText.setText(R.string.wizard_text_sync);
		}
		else
		{
			// Show complete button
			skipScanQrText.setVisibility(View.GONE);
			scanQrButton.setVisibility(View.GONE);
			syncButton.setVisibility(View.GONE);
			completeButton.setVisibility(View.VISIBLE);

			titleText.setText(R.string.wizard_text_complete);
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		((App)getContext().getApplicationContext()).getAppDatabase().inject(this);
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // The views exist by this point, so the first wizard state can be drawn.
        updateWizardState();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// `attachToRoot` is false because the fragment manager attaches the returned view itself.
		this.container = (ViewGroup) inflater.inflate(R.layout.fragment_startup_wizard, container, false);

		titleText = (TextView) this.container.findViewById(R.id.txt_dialog);

		skipScanQrText =(TextView) this.container.findViewById(R.id.text_skip_scan_qr);
		skipScanQrText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Skipping the scan resets the license defaults. The redraw then moves to
				// whichever step those defaults lead to.
				securityManager.resetLicenseDefaults();
				updateWizardState();
			}
		});
		scanQrButton = (Button) this.container.findViewById(R.id.btn_scan_qr_code);
		scanQrButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchQrScanner();
			}
		});

		syncButton = (Button) this.container.findViewById(R.id.btn_start_sync);
		syncButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(getActivity(), SyncRetrieveMeasurePointCountActivity.class);
				intent.putExtra("requestCode", 2);
				// Request code 2 marks the sync screen. `onActivityResult` handles it the same way
				// as the scan result.
				startActivityForResult(intent, 2);
			}
		});

		completeButton = (Button) this.container.findViewById(R.id.btn_complete_wizard);
		completeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Finishes the host wizard activity, then opens `HomeActivity`, with `CLEAR_TOP`
				// removing activities above an existing one.
				getActivity().finish();
				Intent intent = new Intent(getActivity(), HomeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		return this.container;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
		// On activities finishing, reload flags and rebuild wizard state UI
		securityManager.loadLicenseFlags();
		updateWizardState();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The helper decides from the request code and grant results whether the camera may now be
        // used.
        boolean result = PermissionHelper.onCameraResult(requestCode, grantResults);
        if (result == true)
        {
            Intent intent = new Intent(getActivity(), QRscanActivity.class);
            intent.putExtra("requestCode", 1);
            // Starts the same scanner request that `launchQrScanner` sends, without asking for
            // permission again.
            startActivityForResult(intent, 1);
        }
    }
}
