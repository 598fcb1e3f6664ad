/*
 * Shows the about page: a link to the open source licenses, a button that opens the app's store
 * page, and a table of version details. The reader manager is injected in onCreate, which the
 * fragment lifecycle runs before the view is built. onViewCreated then fills the table through
 * showVersionInfo, which needs both the injected manager and the dataTable found in onCreateView.
 */
package com.selvomex.readyapp.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import javax.inject.Inject;

import app.util.AppLog;
import com.selvomex.androidutils.reader.ReaderDevice;
import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.util.AndroidUtils;
import com.selvomex.readyapp.util.UiUtils;

public class AboutFragment extends Fragment {
    private LinearLayout dataTable;
	
	@Inject ReaderManager readerManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);

        // Kept as a field so showVersionInfo can add rows after the view exists.
        dataTable = (LinearLayout)view.findViewById(R.id.tableDataAbout);

        TextView openSourceLicensesTV = (TextView)view.findViewById(R.id.text_open_source_licenses);
        openSourceLicensesTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AndroidUtils.openWebview(getActivity(), getString(R.string.open_source_licenses), "thirdpartylicenses.html", null);
            }
        });

        Button btnCheckForUpdate = (Button)view.findViewById(R.id.btn_check_for_update);
        btnCheckForUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A false result means the store could not be opened, which the user learns from a
                // long toast.
                if (!AndroidUtils.openGooglePlay(getActivity(), getActivity().getPackageName())) {
                    Toast.makeText(getActivity(), getString(R.string.google_play_not_found), Toast.LENGTH_LONG).show();
                }
            }
        });

        return view;
    }

    private void showVersionInfo() {
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            // "-" stays when there is no device or when reading the device list throws.
            String latestConnectedFirmwareVersion = "-";
            try {
                App application = (App) getActivity().getApplication();
                // Only the first device counts; the loop breaks after one pass.
                for (ReaderDevice device : readerManager.getBcuDevices()) {
                    latestConnectedFirmwareVersion = "" + device.bcuFirmwareVersion;
                    break;
                }
            } catch (Exception ex) {
                AppLog.logInfo("AboutFragment", "Error getting latest connected firmware version: " + ex);
            }

            String versionName = "" + pInfo.versionName;
            // Rows go in the order version name, firmware, Android release; if the package lookup
            // fails, none of them is added.
            dataTable.addView(UiUtils.createTableRow(getActivity(), getString(R.string.version_name), versionName));
            dataTable.addView(UiUtils.createTableRow(getActivity(), getString(R.string.latest_connected_firmware_version), latestConnectedFirmwareVersion));
            dataTable.addView(UiUtils.createTableRow(getActivity(), getString(R.string.android_version), Build.VERSION.RELEASE));

        } catch (PackageManager.NameNotFoundException e) {
            AppLog.logError("AboutFragment", "Error getting version info", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((App) getContext().getApplicationContext()).getAppDatabase().inject(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs on each new view, and each view has its own fresh table, so rows are not added
        // twice.
        showVersionInfo();
        super.onViewCreated(view, savedInstanceState);
    }
}
