/*
 * Shows the stored server connection settings and device name as rows in two tables, and lets the
 * user scan a QR code from this screen. onCreate injects the PersistenceManager, and onCreateView
 * builds both tables through loadSettingsViews. The scan button opens QRscanActivity straight away
 * when the camera permission check passes, or else later from onRequestPermissionsResult. When any
 * activity result comes back, the tables are rebuilt, so the screen shows whatever is stored at
 * that moment.
 */
package com.selvomex.readyapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.util.AppLog;
import app.util.PermissionHelper;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.util.UiUtils;

/**
 * Displays current server and mobile device settings.
 */
public class ServerSettingsFragment extends Fragment {

    /**
     * Filled by the inject call in onCreate; loadSettingsViews reads it, so the injection must
     * happen before onCreateView, which Android calls after onCreate.
     */
    PersistenceManager settings;
    private LinearLayout serverTable;
    private LinearLayout deviceTable;
    private ViewGroup rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App app = (App) getActivity().getApplicationContext();
        app.getAppDatabase().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_server_settings, container, false);
        serverTable = rootView.findViewById(R.id.tableDataServer);
        deviceTable = rootView.findViewById(R.id.tableDataMobileDevice);
        final Button scanQrCode = rootView.findViewById(R.id.btn_scan_qr_code);
        scanQrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startQrScan();
            }
        });

        loadSettingsViews();
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is not checked, so every returning result rebuilds the tables; only
        // RESULT_OK also shows the completion toast.
        if (resultCode == Activity.RESULT_OK) {
            Toast.makeText(getActivity(), getString(R.string.server_configuration_complete), Toast.LENGTH_LONG).show();
        }
        loadSettingsViews();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions,
        int[] grantResults) {
        // Starts the same scan as startQrScan, but only when PermissionHelper.onCameraResult
        // reports true for this permission result.
        if (PermissionHelper.onCameraResult(requestCode, grantResults)) {
            Intent intent = new Intent(getActivity(), QRscanActivity.class);
            intent.putExtra("requestCode", 1);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * removeAllViews runs first, so calling this again after each scan replaces the rows instead
     * of adding duplicates; if an exception is thrown, it is logged and any rows already added
     * stay on screen.
     */
    private void loadSettingsViews() {
        try {
            // Server configuration table
            serverTable.removeAllViews();
            // A missing host, port or path still gets a row, shown with an empty value.
            serverTable.addView(UiUtils.createTableRow(getActivity(), getString(R.string.server_host_name), settings.getSecureString("server_host_name", "")));
            serverTable.addView(UiUtils.createTableRow(getActivity(), getString(R.string.server_port), settings.getSecureString("server_port", "")));
            serverTable.addView(UiUtils.createTableRow(getActivity(), getString(R.string.server_path), settings.getSecureString("server_path", "")));

            // With a null default, the version row appears only once a value is stored, unlike the
            // three rows above.
            String readyManagerVersion = settings.getSecureString("ready_manager_version", null);
            if (readyManagerVersion != null) {
                serverTable.addView(UiUtils.createTableRow(getActivity(), getString(R.string.ready_manager_version), readyManagerVersion));
            }

            // Mobile device configuration table
            deviceTable.removeAllViews();
            // Without a stored device name, the row shows a prompt to sync instead.
            deviceTable.addView(UiUtils.createTableRow(getActivity(), getString(R.string.device_name), settings.getSecureString("device_name", getString(R.string.sync_to_retrieve_device_info))));
        } catch (Exception e) {
            AppLog.logError("ServerSettingsFragment", "Error loading server settings properties", e);
        }
    }

    private void startQrScan() {
        // A true result means the scan can start now; otherwise it may start later from
        // onRequestPermissionsResult.
        if (PermissionHelper.requestCameraPermission(this)) {
            Intent intent = new Intent(getActivity(), QRscanActivity.class);
            intent.putExtra("requestCode", 1);
            startActivityForResult(intent, 1);
        }
    }
}
