/*
 * Offers the device-update menu: each button opens a screen, some only after a check passes. The
 * configuration and bulk install buttons first require isSynchronized, and the configuration and
 * firmware buttons run a background task that counts matching database rows and opens the next
 * screen only if there are any, showing a warning otherwise. The MTU button works from hasAnyMtus,
 * read from the database on first creation and taken from the saved state after that.
 */
package com.selvomex.readyapp.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.ami.AmiAmrUtil;
import com.selvomex.readyapp.db.MtuDataHelper;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.MeterUpdatePackage;
import com.selvomex.readyapp.db.model.OrderCommandOption;
import com.selvomex.readyapp.ui.datapackageconfiguration.DataConfigurationActivity;
import com.selvomex.readyapp.ui.deviceupdate.DeviceUpdateWizardActivity;
import com.selvomex.readyapp.ui.installation.AmiAmrBulkInstallationActivity;
import com.selvomex.readyapp.ui.installation.mtu.AmiInstallMTUActivity;
import com.selvomex.readyapp.ui.metersignal.MeterSignalActivity;
import com.selvomex.readyapp.ui.order.OrderSelectionActivity;
import com.selvomex.readyapp.utils.ui.AlertDialogs;

import app.util.AppLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DeviceUpdateMenuActivity extends BaseActivity {

    /**
     * The bundle key that carries hasAnyMtus across instance saves, so the database isn't queried
     * again on recreation.
     */
    private static final String  hasAnyMtusKey = "has_any_mtus";
    private static final String TAG = "DeviceUpdateMenuActivity";

    PersistenceManager databaseHelper ;

    private boolean hasAnyMtus = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Injection runs before super.onCreate, so databaseHelper is set before any of the code
        // below reads it.
        App app = (App) getApplicationContext();
        app.getAppDatabase().inject(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_update_menu);

        ((Button) findViewById(R.id.orders_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), OrderSelectionActivity.class);
                startActivity(intent);
            }
        });

        ((Button) findViewById(R.id.configuration_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Configuration needs a finished sync first, then the database check in
                // DataConfigCheckTask decides between opening the screen and a warning.
                if (isSynchronized())
                    new DataConfigCheckTask().execute();
            }
        });

        ((Button) findViewById(R.id.install_meters_for_ami_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSynchronized()) {
                    Intent intent = new Intent(getApplicationContext(), AmiAmrBulkInstallationActivity.class);
                    startActivity(intent);
                }
            }
        });

        ((Button) findViewById(R.id.firmware_update_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Firmware updates skip the sync check; FirmwareCheckTask alone decides
                    // whether the wizard opens.
                    new FirmwareCheckTask().execute();
            }
        });


        ((Button) findViewById(R.id.meter_signal_on)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MeterSignalActivity.class);
                startActivity(intent);
            }

        });

        // On first creation the database is queried on the UI thread; if the query throws,
        // hasAnyMtus stays false and the button shows the missing-devices message.
        hasAnyMtus = false;
        if (savedInstanceState == null)
        {
            try {
                hasAnyMtus = MtuDataHelper.hasGateway(databaseHelper);
            } catch (SQLException e) {
                AppLog.logError(TAG, "Could not check if there are MTUs in the database", e);
            }
        }
        else
        {
            hasAnyMtus = savedInstanceState.getBoolean(hasAnyMtusKey);
        }

        Button configureMtuButton = (Button) findViewById(R.id.configure_mtu);

        // With the feature off, the button is removed from the layout (GONE), not just disabled.
        if (MenuFeatureCheck.isMtuConfigurationEnabled())
        {
            configureMtuButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (hasAnyMtus)
                    {
                        startActivity(AmiInstallMTUActivity.createConfigurationIntent(getApplicationContext()));
                    }
                    else
                    {
                        AlertDialogs.showMessage(DeviceUpdateMenuActivity.this, R.string.missing_devices, R.string.you_do_not_have_any_mtu_s);
                    }
                }
            });
        }
        else
        {
            configureMtuButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(hasAnyMtusKey, hasAnyMtus);
    }

    /**
     * Shows the sync-required message and returns false when the database isn't ready, so callers
     * stop at that point.
     */
    private boolean isSynchronized() {

        if (!AmiAmrUtil.isSyncReady(databaseHelper)) {
            AlertDialogs.showMessage(this, R.string.synchronization_required_header,
                    R.string.synchronization_required);
            return false;
        }

       return true;
    }

    /**
     * Counts MeterUpdatePackage rows on a background thread, then opens DeviceUpdateWizardActivity
     * on the UI thread only if at least one exists.
     */
    private class FirmwareCheckTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            //Check if the database contains any firmware
            boolean hasFirmwares = false;

            try
            {
                // A database error is logged and counted as no firmware, so the user gets the same
                // warning as for an empty table.
                hasFirmwares = databaseHelper.getTypedDao(MeterUpdatePackage.class).countOf() > 0;
            }
            catch (SQLException e)
            {
                AppLog.logError(TAG, "Could not get firmwares", e);
            }

            return hasFirmwares;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (result)
            {
                Intent intent = new Intent(getApplicationContext(), DeviceUpdateWizardActivity.class);
                startActivity(intent);
            }
            else
            {
                AlertDialogs.showMessage(DeviceUpdateMenuActivity.this, R.string.warning, R.string.there_are_no_meter_update_files_available);
            }
        }
    }

    /**
     * Checks whether any OrderCommandOption row holds one of the four limit command types that the
     * data configuration screen edits.
     */
    private class DataConfigCheckTask extends AsyncTask<Void,Void,Boolean>{

                @Override
        protected void onPreExecute() {
        }
        @Override
        protected Boolean doInBackground(Void... params) {

            // These strings are matched exactly against the command_type column by the IN query
            // below.
            List<String> commandTypes = new ArrayList<String>();

            commandTypes.add("SetLeakLimit");
            commandTypes.add("SetBurstLimit");
            commandTypes.add("SetAmbientTempHighLimit");
            commandTypes.add("SetAmbientTempLowLimit");

            //Check if the database contains any command options of these types
            boolean hasDataConfigurations = false;

            try
            {
                // A count above zero for any of the types opens DataConfigurationActivity; a count
                // of zero or a database error shows the no-values warning.
                hasDataConfigurations = databaseHelper.getTypedDao(OrderCommandOption.class).queryBuilder().where()
                        .in("command_type", commandTypes).countOf() > 0 ;
            }
            catch (SQLException e)
            {
                AppLog.logError(TAG, "Could not get data configurations", e);
            }

            return hasDataConfigurations;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result)
            {
                Intent intent = new Intent(getApplicationContext(), DataConfigurationActivity.class);
                startActivity(intent);
            }
            else {
                AlertDialogs.showMessage(DeviceUpdateMenuActivity.this, R.string.warning, R.string.there_are_not_any_meter_values_available);
            }
        }
    }
}
