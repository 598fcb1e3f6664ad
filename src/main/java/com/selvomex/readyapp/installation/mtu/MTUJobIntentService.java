/*
 * Runs saves for the MTU installation flow on JobIntentService's worker. Three static helpers pack
 * a job type (1 configuration, 2 change tracker, 3 meter map), its payload and an
 * MtuResultReceiver into an Intent and enqueue it. onHandleWork injects persistenceManager and
 * dispatches on the job type to one save method. Each save calls MtuDataHelper, then
 * notifyReceiver with the outcome. Exceptions inside onHandleWork are caught and logged, so a bad
 * job ends quietly.
 */
package com.selvomex.readyapp.installation.mtu;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.db.MtuDataHelper;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.MtuMeterMap;
import com.selvomex.readyapp.orderlog.MtuOrderLog;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.model.MtuConfiguration;

import app.util.AppLog;

import java.sql.SQLException;

import javax.inject.Inject;

public class MTUJobIntentService extends JobIntentService {

    /**
     * The name is required: saveMtuConfiguration rejects the job if the extra is missing or null.
     */
    public static void enqueueSaveMtuConfiguration(Context context, MtuResultReceiver resultReceiver,
                                                   MtuConfiguration mtuConfiguration, String name) {

        Intent data = new Intent();

        data.putExtra("job_type", 1);
        data.putExtra("receiver", resultReceiver);
        data.putExtra("mtu_configuration", mtuConfiguration);
        data.putExtra("mtu_friendly_name", name);
        // All three helpers use job id 2; JobIntentService expects one fixed id per service class,
        // so keep them equal.
        JobIntentService.enqueueWork(context, MTUJobIntentService.class, 2, data);
    }


    public static void enqueueSaveChangeTracker(Context context, MtuResultReceiver resultReceiver,
                                                MtuOrderLog orderLog) {

        Intent data = new Intent();

        data.putExtra("job_type", 2);
        data.putExtra("receiver", resultReceiver);
        data.putExtra("mtu_change_tracker", orderLog);
        JobIntentService.enqueueWork(context, MTUJobIntentService.class, 2, data);
    }


    public static void enqueueSaveMeterMap(Context context, MtuResultReceiver resultReceiver, MtuMeterMap meterMap) {

        Intent data = new Intent();

        data.putExtra("job_type", 3);
        data.putExtra("receiver", resultReceiver);
        data.putExtra("mtu_meter_map", meterMap);
        JobIntentService.enqueueWork(context, MTUJobIntentService.class, 2, data);
    }


    /**
     * Package-private so MtuJobServiceInjector can assign it; onHandleWork also fills it through
     * getAppDatabase().inject(this) before any work.
     */
    @Inject PersistenceManager persistenceManager;

    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        try {

            ((App) getApplicationContext()).getAppDatabase().inject(this);

            // The exception lands in the catch below, so the job ends without notifying the
            // receiver.
            if (persistenceManager == null) {
                AppLog.logVerbose("MTUJobIntentService", "PersistenceManager is null, aborting save");
                throw new IllegalStateException("missing PersistenceManager");
            }

            int type;
            // The hasExtra check means the default 0 of getIntExtra is not used; an explicit type
            // outside 1 to 3 reaches the default branch and is only logged.
            if (!intent.hasExtra("job_type")) {
                throw new IllegalStateException("Missing Job type");
            } else {
                type = intent.getIntExtra("job_type", 0);
            }

            switch (type) {
                case 1:
                    saveMtuConfiguration(intent);
                    break;
                case 2:
                    saveChangeTracker(intent);
                    break;
                case 3:
                    saveMeterMap(intent);
                    break;
                default:
                    throw new UnsupportedOperationException("Illegal Job type");
            }
        } catch (Exception ex) {
            AppLog.logError("MTUJobIntentService", "Catching exception to prevent killing the job scheduler on the phone",
                    ex);
        }
    }

    private void saveMtuConfiguration(Intent data) {

        MtuConfiguration mtuConfiguration;
        String friendlyName;

        // Extras are checked for presence here and for null values after reading, since an extra
        // can exist with a null value.
        if (!data.hasExtra("mtu_configuration")) {
            throw new IllegalStateException("Missing MTU Configuration");
        }

        if (!data.hasExtra("mtu_friendly_name")) {
            throw new IllegalStateException("Missing MTU friendly name");
        }

        mtuConfiguration = data.getParcelableExtra("mtu_configuration");
        friendlyName = data.getStringExtra("mtu_friendly_name");

        if (mtuConfiguration == null) throw new IllegalStateException("Missing MTU Configuration");
        if (friendlyName == null) throw new IllegalStateException("Missing MTU friendly name");

        AppLog.logInfo("MTUJobIntentService", "Saving: "+mtuConfiguration+" with new name: "+friendlyName);

        // Only SQLException maps to failure; any other exception from MtuDataHelper skips
        // notifyReceiver and is logged by onHandleWork.
        boolean success = false;
        try {
            MtuDataHelper.saveMtuConfiguration(persistenceManager, mtuConfiguration, friendlyName);
            success = true;
        } catch (SQLException e) {
            AppLog.logError("MTUJobIntentService", "Failed to save MTUConfiguration", e);
        }
        notifyReceiver(data, success);
    }

    private void saveChangeTracker(Intent data) {
        MtuOrderLog changeTracker;
        if (!data.hasExtra("mtu_change_tracker")) {
            throw new IllegalStateException("Missing change tracker");
        }
        changeTracker = data.getParcelableExtra("mtu_change_tracker");

        if (changeTracker == null) throw new IllegalStateException("Missing change tracker");

        AppLog.logInfo("MTUJobIntentService", "Saving change tracker: "+changeTracker);

        boolean success = false;
        try {
            MtuDataHelper.saveChangeTracker(persistenceManager, changeTracker);
            success = true;
        } catch (SQLException e) {
            AppLog.logError("MTUJobIntentService", "Failed to save change tracker", e);
        }
        notifyReceiver(data, success);
    }

    private void saveMeterMap(Intent data) {
        MtuMeterMap meterMap;

        if (!data.hasExtra("mtu_meter_map")) {
            throw new IllegalStateException("Missing mtu meter map");
        }

        // Read with getSerializableExtra and cast, unlike the parcelable payloads of the other two
        // jobs.
        meterMap = (MtuMeterMap) data.getSerializableExtra("mtu_meter_map");

        if (meterMap == null) throw new IllegalStateException("Missing mtu meter map");

        AppLog.logInfo("MTUJobIntentService", "Creating new mtu meter map: "+meterMap);

        boolean success = false;
        try {
            MtuDataHelper.saveMtuMeterMap(persistenceManager, meterMap);
            success = true;
        } catch (SQLException e) {
            AppLog.logError("MTUJobIntentService", "Failed to override encoded output id", e);
        }
        notifyReceiver(data, success);
    }

    private void notifyReceiver(Intent job, boolean result) {
        // A job enqueued with a null receiver is saved but not reported.
        ResultReceiver resultReceiver = job.getParcelableExtra("receiver");

        if (resultReceiver == null) {
            AppLog.logDebug("MTUJobIntentService", "No receiver, skipping notify");
            return;
        }

        // Only the outcome is sent; no data Bundle is attached.
        if (result) {
            resultReceiver.send(101, null);
        } else {
            resultReceiver.send(102, null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.logDebug("MTUJobIntentService", "Destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.logDebug("MTUJobIntentService", "Started service");
        return super.onStartCommand(intent, flags, startId);
    }
}
