/*
 * Runs a three-step wizard for device updates: the user picks one update package, then the groups
 * of meters to update, then confirms on a status screen before an order is created and opened in
 * OrderBulkActivity. Every Next or Start click goes through advanceWizard, which switches on
 * mStatus. Three AsyncTasks do the background work: one validates the package through
 * UpdateController.applyPackage, one checks the start preconditions, and one builds the order.
 * Each returns a result that its onPostExecute turns into a step change, a dialog or an activity
 * launch. The injected UpdateController holds the state shared across steps: the selected file id,
 * the group names and groups, the applied config and the device lists. The list fragments get
 * their preselection from it through arguments set in the attach methods, while mStatus survives
 * recreation through the saved instance state.
 */
package com.selvomex.readyapp.ui.deviceupdate;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.content.Loader;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.google.common.base.Function;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Ordering;
import com.google.gson.Gson;
import com.selvomex.androidutils.reader.ConnectDeviceType;
import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.AppConfig;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.ami.ValidateExecutePayload;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.Group;
import com.selvomex.readyapp.db.model.GroupMeterRelation;
import com.selvomex.readyapp.db.model.Meter;
import com.selvomex.readyapp.db.model.MeterUpdatePackage;
import com.selvomex.readyapp.db.model.OrderCommandOption;
import com.selvomex.readyapp.error.FileValidationException;
import com.selvomex.readyapp.meter.DeviceCategory;
import com.selvomex.readyapp.meter.UpdateController;
import com.selvomex.readyapp.meter.UpdateTarget;
import com.selvomex.readyapp.order.OrderUtils;
import com.selvomex.readyapp.ui.BaseActivity;
import com.selvomex.readyapp.ui.SelectableListFragment;
import com.selvomex.readyapp.ui.dialog.DialogManager;
import com.selvomex.readyapp.ui.order.OrderBulkActivity;
import com.selvomex.readyapp.ui.orderloader.AbstractListLoader;
import com.selvomex.readyapp.util.AndroidUtils;
import com.selvomex.readyapp.util.TextUtils2;
import com.selvomex.readyapp.analytics.AnalyticsManager;
import com.selvomex.readyapp.cache.MeterRepository;

import java.sql.SQLException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class DeviceUpdateWizardActivity extends BaseActivity {

    /**
     * Outcome of FileCheckTask. Ok advances to group selection and OkGateway opens
     * DeviceUpdateActivity instead. Every other value shows the same invalid-file alert; the
     * separate failure values only record which FileValidationException reason was mapped.
     */
    private enum FileCheckResult {
        Ok,
        NoMeterUpdateFileSeleted,
        FileEncryptionInvalid,
        FileHashInvalid,
        FileInvalid,
        FileContentInvalid,
        FileCertificateInvalid, OkGateway
    }

    /**
     * Outcome of StartUpdateTask's precondition checks, which run in order: config present, at
     * least one device needing update, a single supported BCU, then the disclaimer. onPostExecute
     * reacts only to Ok, NoBcuConnection and ShowDisclaimer.
     */
    private enum StartCheckResult {
        NoBcuConnection, ShowDisclaimer, Ok, NoMeterUpdateFileSeleted, NoGroupsSelected
    }

    @Inject
    AnalyticsManager analyticsManager;

    @Inject
    PersistenceManager settings;

    @Inject
    MeterRepository meterRepository;

    @Inject
    ReaderManager bcuReader;

    /**
     * Holds the wizard's cross-step state: the selected file id, group names and groups written by
     * advanceWizard, and the config and device lists read by the tasks and by
     * UpdateStatusFragment.
     */
    @Inject
    UpdateController updateManager;

    /**
     * Current wizard step. It is changed by advanceWizard, FileCheckTask.onPostExecute and
     * onBackPressed, and restored in onCreate from the "mStatus" key, so a recreated activity
     * resumes on the same step.
     */
    private WizardStep mStatus = WizardStep.SelectMeterUpdateFile;
    /**
     * Kept across steps so the same instance can be shown again; the attach methods replace these
     * fields with the instance the fragment manager holds under the tag, if there is one.
     */
    private SelectUpdateFileFragment updateFileFragment;
    private SelectGroupFragment groupFragment;
    /**
     * Next is shown on the two selection steps and enabled or disabled by the fragments; Start is
     * shown only on the status step. Both call advanceWizard.
     */
    private Button buttonNext;
    private Button buttonStart;

    /**
     * Defaults to true, so the disclaimer is offered until "show_meter_update_disclaimer" is
     * stored as false.
     */
    private boolean shouldShowDisclaimer() {
        return this.settings.getBooleanOrDefault("show_meter_update_disclaimer", true);
    }

    /**
     * Collects the order field of every target from updateManager.getDevices(), in that list's
     * order; CreateOrderTask passes the result to OrderUtils.createOrder. An empty device list
     * gives an empty list.
     */
    private List<Integer> getMeterIds() {
        List<Integer> meterIds = new ArrayList<Integer>();
        for (UpdateTarget target : updateManager.getDevices()) {
            meterIds.add(target.order);
        }
        return meterIds;
    }

    /**
     * Moves the wizard forward from the current step. The file step hands off to FileCheckTask,
     * which advances later; the group step advances at once; the status step starts
     * StartUpdateTask or shows the connection dialog. A click with nothing selected does nothing.
     */
    private void advanceWizard() {
        switch (mStatus) {
            case SelectMeterUpdateFile:
                if (updateFileFragment != null && updateFileFragment.getSelectedCount() > 0) {
                    List<MeterUpdatePackage> selectedDeviceUpdateFile = updateFileFragment.getSelectedItems();
                    // The fragment's selectionLimit is 1, so this branch is the normal case. The
                    // file id stored through setSelectedFileId is read back through
                    // getSelectedFileId as "selected_fileid" in attachUpdateFileFragment.
                    if (selectedDeviceUpdateFile.size() == 1) {
                        // Just set the fileId to read as long as we only allow one file
                        updateManager.setSelectedFileId(selectedDeviceUpdateFile.get(0).getId());
                        // We also reset the group names
                        updateManager.setSelectedGroupNames((ArrayList<String>) null);
                    }
                    // Validation runs off the UI thread; mStatus changes only in
                    // FileCheckTask.onPostExecute, after applyPackage succeeds.
                    FileCheckTask task = new FileCheckTask();
                    task.execute();
                }
                break;
            case SelectMeters:
                if (groupFragment != null && groupFragment.getSelectedCount() > 0) {
                    // If setSelectedGroups throws SQLException, mStatus stays at SelectMeters and
                    // showCurrentStep redisplays the group step, while the names stored just
                    // before remain set.
                    try {
                        // Names rather than ids are stored, so GroupListLoader can mark items by
                        // name, including the all-meters entry that has no stored group.
                        ArrayList<String> selections = new ArrayList<String>();
                        for (Group group : groupFragment.getSelectedItems()) {
                            selections.add(group.name);
                        }
                        // Group names stored through setSelectedGroupNames are read back in
                        // attachGroupFragment as "selected_group_names" to restore the selection
                        // when the user returns to this step.
                        updateManager.setSelectedGroupNames(selections);
                        updateManager.setSelectedGroups(groupFragment.getSelectedItems());

                        mStatus = WizardStep.ShowUpdateStatus;
                    } catch (SQLException e) {
                        app.util.AppLog.logError("DeviceUpdateWizardActivity", "Error updating DeviceUpdateManager with groups to read", e);
                    }
                    showCurrentStep();
                }
                break;
            case ShowUpdateStatus:
                // BCU presence is checked here and again in StartUpdateTask, which only tests
                // hasSingleSupportedBcu. Passing true lets that task return ShowDisclaimer.
                if (isBcuConnected()) {
                    startUpdateCheck(true);
                } else {
                    showConnectionProblem();
                }
                break;
            default:
        }
    }

    /**
     * Low power mode reports no connection whatever the reader state; otherwise exactly one
     * supported BCU must be present.
     */
    private boolean isBcuConnected() {
        if(AppConfig.isLowPowerMode){
            return false;
        }else if (bcuReader.hasSingleSupportedBcu()) {
            return true;
        }
        return false;
    }

    /**
     * Same dialog type that StartUpdateTask.onPostExecute shows for NoBcuConnection.
     */
    private void showConnectionProblem() {
        DialogManager.show(this, DialogManager.DialogType.BCU_C2_CONNECTION_PROBLEM);
    }

    /**
     * Called when we go to a new step in the wizard. We create and set the fragments and show/hide
     * the buttons here
     */
    private void showCurrentStep() {
        Bundle extras;

        // get or create the fragment and add it to the activity,
        // using the fragment manager.
        FragmentManager fm = getSupportFragmentManager();

        // First reuse existing fragments or create a fresh version and set the arguments.

        this.attachUpdateFileFragment(fm);

        // Both list fragments are attached on every call, not only the visible one. This keeps
        // both fields set and their arguments in line with the controller's current selections
        // before a replace transaction uses them.
        this.attachGroupFragment(fm);

        // Choose which fragment to show
        FragmentTransaction transaction;
        switch (mStatus) {
            case SelectMeterUpdateFile:
                transaction = fm.beginTransaction();
                transaction.replace(R.id.contentFragment, this.updateFileFragment, "mSelectDeviceUpdateFileFragment");
                transaction.commit();

                // Show buttons
                buttonNext.setVisibility(View.VISIBLE);
                buttonStart.setVisibility(View.GONE);

                break;
            case SelectMeters:
                transaction = fm.beginTransaction();
                transaction.replace(R.id.contentFragment, groupFragment, "mSelectGroupFragment");
                transaction.commit();

                // Show buttons
                buttonNext.setVisibility(View.VISIBLE);
                buttonStart.setVisibility(View.GONE);

                break;
            case ShowUpdateStatus:
                // A fresh status fragment without a tag is built each time, so its text reads the
                // controller's current device count and config.
                UpdateStatusFragment statusFragment = new UpdateStatusFragment();

                transaction = fm.beginTransaction();
                transaction.replace(R.id.contentFragment, statusFragment);
                transaction.commit();

                // Show buttons
                buttonNext.setVisibility(View.GONE);
                buttonStart.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 9864 is handled only here. When the BCU is ready on return, the wizard advances
        // as if Next or Start were clicked; otherwise the user stays on the current step. Other
        // request codes go to the base class.
        if (requestCode == 9864) {
            if (bcuReader.isTypeReady(ConnectDeviceType.BCU)) {
                advanceWizard();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Steps back one wizard step, and only the first step leaves the activity. Selections stay
        // in updateManager, so the earlier step shows them again through the attach methods.
        switch (mStatus) {
            case SelectMeterUpdateFile:
                super.onBackPressed();
                break;
            case SelectMeters:
                mStatus = WizardStep.SelectMeterUpdateFile;
                showCurrentStep();
                break;
            case ShowUpdateStatus:
                mStatus = WizardStep.SelectMeters;
                showCurrentStep();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        ((App) getApplicationContext()).getAppDatabase().inject(this);

        // Injection above comes first because showCurrentStep and the reset below use
        // updateManager. The window feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_update_wizard);

        buttonNext = (Button) findViewById(R.id.btn_next);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                advanceWizard();
            }
        });

        buttonStart = (Button) findViewById(R.id.btn_start);
        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                advanceWizard();
            }
        });

        // On recreation the step is restored from the bundle, falling back to the first step, and
        // the controller selections are left alone. A fresh start clears them, with -1 as the file
        // id, so an earlier run does not preselect anything.
        if (savedInstanceState != null) {
            mStatus = WizardStep.valueOf(savedInstanceState.getString("mStatus", WizardStep.SelectMeterUpdateFile.name()));
        } else {
            // Clear previous selection
            updateManager.setSelectedFileId(-1);
            updateManager.setSelectedGroupNames((ArrayList<String>) null);
        }

        showCurrentStep();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mStatus", mStatus.name());
    }


    /**
     * Reuses the fragment held under "mSelectGroupFragment" if there is one. Otherwise it puts the
     * controller's group names as arguments on the kept field or on a new instance;
     * SelectGroupFragment.onCreate reads them only when it has no saved state.
     */
    private void attachGroupFragment(FragmentManager fm) {
        Fragment frag = fm.findFragmentByTag("mSelectGroupFragment");
        if (frag != null) {
            this.groupFragment = (SelectGroupFragment) frag;
            app.util.AppLog.logInfo("DeviceUpdateWizardActivity", "mSelectGroupFragment reused from fragment manager");
        } else {
            if (this.groupFragment != null) {
                Bundle b = new Bundle();
                b.putStringArrayList("selected_group_names", updateManager.getSelectedGroupNames());
                this.groupFragment.setArguments(b);
                app.util.AppLog.logInfo("DeviceUpdateWizardActivity", "SelectDeviceUpdateGroupFragment exist");
            } else {
                this.groupFragment = new SelectGroupFragment();

                Bundle b = new Bundle();
                b.putStringArrayList("selected_group_names", updateManager.getSelectedGroupNames());
                this.groupFragment.setArguments(b);
                app.util.AppLog.logInfo("DeviceUpdateWizardActivity", "Created new SelectDeviceUpdateGroupFragment");
            }
        }
    }

    /**
     * Entry point for StartUpdateTask. With false the disclaimer check is skipped, so only true
     * can produce ShowDisclaimer.
     */
    public void startUpdateCheck(boolean checkForDialog) {
        StartUpdateTask task = new StartUpdateTask();
        task.execute(checkForDialog);
    }

    /**
     * Creates an order from the current targets and config, opens it, and closes the wizard. Any
     * exception yields -1, for which onPostExecute shows an error and keeps the wizard open.
     */
    private class CreateOrderTask extends AsyncTask<Void, Void, Integer> {

        private ProgressDialog progressDialog;

        @Override
        protected Integer doInBackground(Void... params) {
            // Prepare order payload
            try {
                // Meter ids, config and the single authenticated option are gathered here. Any
                // exception while gathering them or creating the order is caught and turned into
                // -1.
                List<Integer> meterIds = getMeterIds();
                f.b.b.crypto.dto.PackitFileDto config = updateManager.getConfig();
                List<OrderCommandOption> updateOptions = createAuthenticatedOption(config);
                app.util.AppLog.logInfo("DeviceUpdateWizardActivity", "Creating order");
                return OrderUtils.createOrder(settings, meterIds, updateOptions).getId();
            } catch (Exception e) {
                app.util.AppLog.logInfo("DeviceUpdateWizardActivity", "Exception while creating order");
                e.printStackTrace();
                return -1;
            }
        }

        @Override
        protected void onPreExecute() {
            // Show a progress dialog
            progressDialog = new ProgressDialog(DeviceUpdateWizardActivity.this);
            progressDialog.setTitle(getString(R.string.please_wait));
            progressDialog.setMessage(getString(R.string.loading_order));
            // Not cancelable, so Back cannot dismiss the dialog while the order is being written.
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Integer orderId) {
            AndroidUtils.dismissDialog(progressDialog);
            // A negative id is the failure marker from doInBackground. The wizard stays open on
            // the status step, so Start can be pressed again.
            if (orderId < 0) {
                Toast.makeText(DeviceUpdateWizardActivity.this, R.string.error, Toast.LENGTH_LONG).show();
                return;
            }
            // Launch order
            Intent intent = new Intent(getApplicationContext(), OrderBulkActivity.class);
            intent.putExtra("EXTRA_ORDER_ID", orderId);
            startActivity(intent);
            // finish() removes the wizard, so Back from the order screen does not return to it.
            finish();
        }
    }

    private class StartUpdateTask extends AsyncTask<Boolean, Void, StartCheckResult> {

        private ProgressDialog progressDialog;

        @Override
        protected StartCheckResult doInBackground(Boolean... params) {
            // The checks run in this order, so a missing config gives NoMeterUpdateFileSeleted
            // even when no BCU is connected. Example: a config, two devices needing update, one
            // supported BCU and the disclaimer setting still true give ShowDisclaimer when called
            // with true and Ok when called with false.
            if (updateManager.getConfig() == null) {
                return StartCheckResult.NoMeterUpdateFileSeleted;
            } else {
                List<?> meters = updateManager.getDevicesNeedingUpdate();
                if (meters.size() <= 0) {
                    return StartCheckResult.NoGroupsSelected;
                } else {
                    if (!bcuReader.hasSingleSupportedBcu()) {
                        return StartCheckResult.NoBcuConnection;
                    } else {
                        boolean checkDialog = true;
                        // With no argument the disclaimer check stays enabled.
                        if(params != null && params.length > 0) {
                            checkDialog = params[0];
                        }
                        if (checkDialog && shouldShowDisclaimer()) {
                            return  StartCheckResult.ShowDisclaimer;
                        }
                        return StartCheckResult.Ok;
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Show a progress dialog
            progressDialog = new ProgressDialog(DeviceUpdateWizardActivity.this);
            progressDialog.setTitle(R.string.start_order_in_progress);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(StartCheckResult status) {
            AndroidUtils.dismissDialog(progressDialog);
            try {
                // NoMeterUpdateFileSeleted and NoGroupsSelected reach the default branch, so the
                // only visible effect is the dismissed progress dialog.
                switch (status) {
                    case Ok:
                        HashMap<String, String> map = new HashMap<String, String>();
                        // The event records the config's fileType, or "Unknown" when there is no
                        // config. Its count is the size of getDevices(), not of
                        // getDevicesNeedingUpdate().
                        map.put("Update Type", updateManager.getConfig() != null ? updateManager.getConfig().fileType : "Unknown");
                        map.put("Meter Count", "" + updateManager.getDevices().size());

                        analyticsManager.logEvent("Device update started", map);

                        // Reset the last used zoom level
                        settings.setInt("last_used_zoom_level", 17);
                        // Create the order and launch it.
                        CreateOrderTask task = new CreateOrderTask();
                        // This task's progress dialog was dismissed at the top of onPostExecute,
                        // so the order task's own dialog does not stack on it.
                        task.execute();
                        break;
                    case NoBcuConnection:
                        DialogManager.show(DeviceUpdateWizardActivity.this, DialogManager.DialogType.BCU_C2_CONNECTION_PROBLEM);
                        break;
                    case ShowDisclaimer:
                        // No order is created on this path; order creation follows only an Ok
                        // result.
                        DialogManager.show(DeviceUpdateWizardActivity.this, DialogManager.DialogType.METER_UPDATE_DISCLAIMER);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                app.util.AppLog.logError("DeviceUpdateWizardActivity", "Error finishing StartDeviceUpdateTask", e);
            }
        }
    }

    /**
     * Same reuse rule as attachGroupFragment, except the argument is the controller's selected
     * file id, which is -1 after a fresh onCreate.
     */
    private void attachUpdateFileFragment(FragmentManager fm) {
        // First reuse existing fragments or create a fresh version and set the arguments.
        Fragment frag = fm.findFragmentByTag("mSelectDeviceUpdateFileFragment");
        if (frag != null) {
            this.updateFileFragment = (SelectUpdateFileFragment) frag;
            app.util.AppLog.logInfo("DeviceUpdateWizardActivity", "mSelectDeviceUpdateFileFragment reused from fragment manager");
        } else {
            if (this.updateFileFragment != null) {
                Bundle b = new Bundle();
                b.putInt("selected_fileid", updateManager.getSelectedFileId());
                this.updateFileFragment.setArguments(b);
                app.util.AppLog.logInfo("DeviceUpdateWizardActivity", "SelectDeviceUpdateFileFragment exist");
            } else {
                this.updateFileFragment = new SelectUpdateFileFragment();

                Bundle b = new Bundle();
                b.putInt("selected_fileid", updateManager.getSelectedFileId());
                this.updateFileFragment.setArguments(b);
                app.util.AppLog.logInfo("DeviceUpdateWizardActivity", "Created new SelectDeviceUpdateFileFragment");
            }
        }
    }

    private class FileCheckTask extends AsyncTask<Void, Void, FileCheckResult> {

        private ProgressDialog progressDialog;

        @Override
        protected FileCheckResult doInBackground(Void... params) {
            FileCheckResult result = FileCheckResult.Ok;
            // Reads the fragment's selection again on the background thread. Anything but exactly
            // one item yields NoMeterUpdateFileSeleted without calling applyPackage.
            if (updateFileFragment.getSelectedItems().size() != 1) {
                result = FileCheckResult.NoMeterUpdateFileSeleted;
            } else {
                // Only the successful applyPackage path is timed and padded, so the progress
                // dialog stays up at least 700 ms on success. A failed check returns as soon as
                // the exception arrives.
                Stopwatch clock = Stopwatch.createUnstarted();
                clock.start();
                try {
                    // The package is applied relative to the app's files directory; getUpdateType
                    // below is queried only after this call returned without an exception.
                    updateManager.applyPackage(updateFileFragment.getSelectedItems().get(0), App.getInstance().getFilesDir());
                } catch (FileValidationException e) {

                    // Each validation reason maps to its own result, and an unlisted reason
                    // becomes FileInvalid. The early return skips both the minimum delay and the
                    // gateway check.
                    switch (e.reason) {
                        case InvalidHash:
                            result = FileCheckResult.FileHashInvalid;
                            break;
                        case InvalidFile:
                            result = FileCheckResult.FileInvalid;
                            break;
                        case InvalidSignature:
                            result = FileCheckResult.FileCertificateInvalid;
                            break;
                        case InvalidEncryption:
                            result = FileCheckResult.FileEncryptionInvalid;
                            break;
                        case InvalidJson:
                            result = FileCheckResult.FileContentInvalid;
                            break;
                        default:
                            result = FileCheckResult.FileInvalid;
                    }
                    return result;
                }
                clock.stop();

                // Make sure the check takes at least 0.7 secs
                waitMinimumDelay(clock.elapsed(TimeUnit.MILLISECONDS));
            }

            // A gateway package skips the group and status steps: OkGateway opens
            // DeviceUpdateActivity instead of advancing the wizard.
            if(result == FileCheckResult.Ok && updateManager.getUpdateType() == DeviceCategory.Gateway) {
                result = FileCheckResult.OkGateway;
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            // Show a progress dialog
            progressDialog = new ProgressDialog(DeviceUpdateWizardActivity.this);
            progressDialog.setTitle(R.string.meter_update_file_check_in_progress);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(FileCheckResult status) {
            AndroidUtils.dismissDialog(progressDialog);
            try {
                switch (status) {
                    case Ok:
                        // The step advances here rather than in advanceWizard because the result
                        // is known only after the background check.
                        mStatus = WizardStep.SelectMeters;
                        showCurrentStep();
                        break;
                    case OkGateway:
                        Intent i = new Intent(getApplicationContext(), DeviceUpdateActivity.class);
                        // mStatus is not changed, so the wizard stays on the file step underneath
                        // the launched activity.
                        startActivity(i);
                        break;
                    case NoMeterUpdateFileSeleted:
                    // All failure results share one generic message, and the specific reason is
                    // not shown to the user.
                    case FileContentInvalid:
                    case FileEncryptionInvalid:
                    case FileHashInvalid:
                    case FileCertificateInvalid:
                    case FileInvalid:
                        AlertDialog.Builder builder = new AlertDialog.Builder(DeviceUpdateWizardActivity.this);
                        builder.setIcon(R.drawable.ic_dialog_alert_holo_light);
                        builder.setTitle(R.string.error);
                        builder.setMessage(R.string.error_invalid_meter_update_file);
                        builder.setPositiveButton(getString(android.R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                app.util.AppLog.logError("DeviceUpdateWizardActivity", "Error finishing DeviceUpdateFileCheckTask", e);
            }
        }
    }

    /**
     * Builds the authenticated validate-and-execute order option for the given update file config.
     */
    private List<OrderCommandOption> createAuthenticatedOption(f.b.b.crypto.dto.PackitFileDto config) {
        // Encodes twice: the config is serialized to JSON and stored as the payload string, then
        // the wrapper is serialized, so payloadJson carries the config as an escaped string field.
        ValidateExecutePayload commandPayload = new ValidateExecutePayload();
        commandPayload.payload = new Gson().toJson(config);
        String payloadJson = new Gson().toJson(commandPayload);
        // The option uses the config's logicalName. The other arguments are fixed strings passed
        // unchanged to OrderUtils.createCommandOption, which builds a single option returned in a
        // one-element list.
        OrderCommandOption option = OrderUtils.createCommandOption("ValidateExecuteAuthenticatedPayload", config.logicalName, payloadJson,
                "ValidateExecuteAuthenticatedPayload", "", ".*", ".*");

        List<OrderCommandOption> options = new ArrayList<OrderCommandOption>();
        options.add(option);

        return options;
    }

    /**
     * Sleeps on the calling thread for the rest of 700 ms. An executionTime of 250 sleeps 450 ms,
     * while 700 or more, or 0 or less, sleeps not at all. Its only caller is doInBackground, so
     * the UI thread is not blocked. An interrupt is logged and cuts the delay short.
     */
    private void waitMinimumDelay(long executionTime) {
        // Make sure the check takes at least 0.7 secs
        long sleepTime = 700;
        long delayLeft;
        if (executionTime > 0) {
            if (executionTime < sleepTime) {
                try {
                    delayLeft = sleepTime - executionTime;
                    Thread.sleep(delayLeft);
                } catch (InterruptedException e) {
                    app.util.AppLog.logError("DeviceUpdateWizardActivity", "checkDelayDialog: " + e, e);
                }
            }
        }
    }
    /******************************************
     *
     *   WIZARD STEPS:
     *
     ******************************************/
    private static enum WizardStep {
        /**
         * The constant names are saved to and parsed from the instance state bundle, so renaming
         * one makes WizardStep.valueOf throw for state saved under the old name. onBackPressed
         * walks these steps backwards.
         */
        SelectMeterUpdateFile,
        SelectMeters,
        ShowUpdateStatus
    }


    /**
     * Fragment for selecting a file to base the update on
     */
    @SuppressWarnings("UnusedDeclaration")
    public static class SelectUpdateFileFragment extends SelectableListFragment<MeterUpdatePackage> {

        /**
         * File id to preselect, read from the "selected_fileid" argument; it stays -1 when no
         * arguments were set or the fragment is recreated.
         */
        private int selectedFileId = -1;

        @Inject
        PersistenceManager database;

        /**
         * Casts the host to DeviceUpdateWizardActivity, so this fragment only works inside that
         * activity.
         */
        private void updateNextButtonState() {
            DeviceUpdateWizardActivity act = (DeviceUpdateWizardActivity) getActivity();
            // Only one update file can be selected at a time
            act.buttonNext.setEnabled(getSelectedItems().size() == 1);
        }

        @Override
        protected Loader<List<ListItem<MeterUpdatePackage>>> createLoader() {
            // The loader receives the id when it is created, so items are marked selected against
            // the id known at that moment.
            return new UpdateFileListLoader(database, selectedFileId);
        }

        @Override
        protected void onItemsLoaded() {
            updateNextButtonState();
        }

        @Override
        public void onListItemClick(ListView parent, View view, int position, long id) {
            super.onListItemClick(parent, view, position, id);

            updateNextButtonState();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            this.headlineView.setText(R.string.choose_update_file);
            // Set after super.onActivityCreated. It limits selection to one item, which matches
            // the exactly-one checks in updateNextButtonState and FileCheckTask.
            this.selectionLimit = 1;

            // A long press shows the package's name, note and file type in a toast. Returning true
            // consumes the event, so it does not also count as a selection click.
            this.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                    List<MeterUpdatePackage> items = SelectUpdateFileFragment.this.getItems();
                    // Guards against an empty list; the pressed position is used directly as an
                    // index into getItems().
                    if (items.size() > 0 && items.get(i) != null) {
                        Toast.makeText(SelectUpdateFileFragment.this.getActivity(), getString(R.string.name) + ": " + items.get(i).name + meter.base.StringUtil.LINE_SEPARATOR
                                + getString(R.string.note) + ": " + items.get(i).note + meter.base.StringUtil.LINE_SEPARATOR + getString(R.string.file_type) + ": " + items.get(i).fileType, Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
            });
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {

            ((App) getContext().getApplicationContext()).getAppDatabase().inject(this);

            // Arguments are read only on first creation and before super.onCreate runs. getInt
            // returns 0 when the bundle lacks the key.
            if (savedInstanceState == null) {
                Bundle args = this.getArguments();
                if (args != null) {
                    this.selectedFileId = args.getInt("selected_fileid");
                }
                app.util.AppLog.logInfo("DeviceUpdateWizardActivity", "Created SelectDeviceUpdateFileFragment with: " + this.selectedFileId);
            }
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // Adds nothing to the base state, and selectedFileId is not saved.
            super.onSaveInstanceState(outState);
        }

        //
        // Loaders
        //

        private static class UpdateFileListLoader extends AbstractListLoader<ListItem<MeterUpdatePackage>> {
            private int selectedFileId = -1;

            public UpdateFileListLoader(PersistenceManager database, int selectedFileId) {
                super(database);
                this.selectedFileId = selectedFileId;
            }

            @Override
            public List<ListItem<MeterUpdatePackage>> queryItems() throws SQLException {
                // Loads every stored package and sorts it by name, ignoring case in the default
                // locale. Example: "beta" sorts before "Gamma", although plain compareTo would put
                // "Gamma" first.
                Dao<MeterUpdatePackage, Integer> dao = database.getTypedDao(MeterUpdatePackage.class);
                List<MeterUpdatePackage> updateFiles = dao.queryForAll();

                Collections.sort(updateFiles, new Comparator<MeterUpdatePackage>() {
                    @Override
                    public int compare(MeterUpdatePackage fileA, MeterUpdatePackage fileB) {
                        Locale locale = Locale.getDefault();
                        return fileA.name.toLowerCase(locale).compareTo(fileB.name.toLowerCase(locale));
                    }
                });

                List<ListItem<MeterUpdatePackage>> result = new ArrayList<ListItem<MeterUpdatePackage>>(updateFiles.size());
                for (MeterUpdatePackage mup : updateFiles) {
                    ListItem<MeterUpdatePackage> item = new ListItem<MeterUpdatePackage>();
                    item.value = mup;
                    item.id = mup.id;
                    item.name = mup.name;
                    item.subText = mup.note;
                    item.count = mup.targetCount;
                    item.iconResId = -1;
                    // Every item is locked, and items whose id equals selectedFileId start
                    // selected; with the default -1 none match unless a package has that id.
                    item.locked = true;
                    if (this.selectedFileId == mup.id) {
                        item.selected = true;
                    }
                    result.add(item);
                }

                return result;
            }
        }


    }

    /**
     * Fragment for selecting the groups to create the update on.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static class SelectGroupFragment extends SelectableListFragment<Group> {

        /**
         * Names to preselect, from the "selected_group_names" argument; a missing list becomes an
         * empty one.
         */
        private List<String> selectedGroupNames = null;

        @Inject
        UpdateController updateManager;

        @Inject
        PersistenceManager database;

        private void updateNextButtonState() {
            DeviceUpdateWizardActivity act = (DeviceUpdateWizardActivity) getActivity();
            // Next is enabled for any non-empty selection, including the all-meters item on its
            // own.
            act.buttonNext.setEnabled(getSelectedCount() > 0);
        }

        @Override
        protected Loader<List<ListItem<Group>>> createLoader() {
            return new GroupListLoader(database, updateManager, selectedGroupNames);
        }

        @Override
        protected void onItemsLoaded() {
            updateNextButtonState();
        }

        @Override
        public void onListItemClick(ListView parent, View view, int position, long id) {
            super.onListItemClick(parent, view, position, id);

            updateNextButtonState();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            // Headline and empty text are set before calling super.onActivityCreated, whereas
            // SelectUpdateFileFragment sets its values after that call.
            headlineView.setText(R.string.choose_groups);
            emptyTextResId = R.string.meter_update_no_meters_found;

            super.onActivityCreated(savedInstanceState);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {

            ((App) getContext().getApplicationContext()).getAppDatabase().inject(this);

            if (savedInstanceState == null) {
                // Relies on arguments being present; attachGroupFragment always sets them on new
                // instances.
                this.selectedGroupNames = getArguments().getStringArrayList("selected_group_names");
                if (this.selectedGroupNames == null) {
                    this.selectedGroupNames = new ArrayList<String>();
                }
                app.util.AppLog.logInfo("DeviceUpdateWizardActivity", "Created SelectDeviceUpdateGroupFragment with filename: " + selectedGroupNames.size());
            }
            super.onCreate(savedInstanceState);
        }

        //
        // Loaders
        //

        /**
         * Loader for the list of groups that contain meters to update
         */
        private static class GroupListLoader extends AbstractListLoader<ListItem<Group>> {

            private List<String> selectedGroupNames = null;
            private Function<Group, String> groupNameKey;
            private UpdateController updateManager;

            {
                // Sort key for groups: the collator compares names after
                // TextUtils2.zeroPadNumbers, not the raw names.
                this.groupNameKey = new Function<Group, String>() {
                    @Override
                    public String apply(Group group) {
                        return TextUtils2.zeroPadNumbers(group.name);
                    }
                };
            }

            public GroupListLoader(PersistenceManager database, UpdateController updateManager, List<String> selectedGroupNames) {
                super(database);
                this.updateManager = updateManager;
                this.selectedGroupNames = selectedGroupNames;
            }

            @Override
            public List<ListItem<Group>> queryItems() throws SQLException {
                List<ListItem<Group>> gdis;
                Collator collator = Collator.getInstance(Locale.getDefault());

                QueryBuilder<Group, Integer> qb = database.getQueryBuilder(Group.class);
                List<Group> groups = database.queryWithBuilder(Group.class, qb);
                groups = Ordering.from(collator).onResultOf(groupNameKey).sortedCopy(groups);

                // Meter ids come from the controller, so only groups that contain those meters can
                // be listed.
                List<Integer> meterIds = updateManager.getMeterIds();

                // Query the database to arrange the groups with meters accordingly
                QueryBuilder<GroupMeterRelation, Integer> gmrQb = database.getQueryBuilder(GroupMeterRelation.class);
                // Yields one raw row per group: the group id and the count of its relations whose
                // meter_id is in meterIds. Example: relations (1,3), (1,5), (2,8), (4,9) with
                // meterIds [3,5,8] give rows ["1","2"] and ["2","1"], and group 4 gets no row.
                gmrQb.selectRaw("group_id, COUNT(*)");
                gmrQb.where().in("meter_id", meterIds);
                gmrQb.groupBy("group_id");
                GenericRawResults<String[]> groupedMeters = gmrQb.queryRaw();
                List<String[]> groupMeterCounts = groupedMeters.getResults();

                // Maps group id to its matching meter count; groups without an entry are skipped
                // below.
                HashMap<Integer, Integer> groupCount = new HashMap<Integer, Integer>(groups.size());
                for (String[] grouping : groupMeterCounts) {
                    // First item is the group id (the rest is count result)
                    groupCount.put(Integer.parseInt(grouping[0]), Integer.parseInt(grouping[1]));
                }

                gdis = new ArrayList<ListItem<Group>>();

                // Add "All meters" as the first choice
                QueryBuilder<Meter, Integer> meterQb = database.getQueryBuilder(Meter.class);
                // Get the number of meters that satisfy the filters in deviceUpdateManager
                meterQb.where().in("_id", meterIds).and().isNotNull("measure_point");
                // Counts the controller's meters that have a measure_point. This count, not the
                // group counts, decides whether the all-meters item appears and what number it
                // shows.
                long allCount = meterQb.countOf();

                if (allCount > 0) {
                    ListItem<Group> allItem = new ListItem<Group>();
                    Group allGroup = new Group();
                    // Selection is matched by this localized name, and advanceWizard stores the
                    // same name through setSelectedGroupNames. A preselection only matches if the string
                    // resolves to the same text on both passes.
                    allGroup.name = getContext().getString(R.string.all_meters);
                    allGroup.dirty = true;
                    allItem.value = allGroup;
                    allItem.id = allGroup.id;
                    allItem.name = allGroup.name;
                    // Locked like the file items; the long count is narrowed to int for display.
                    allItem.locked = true;
                    allItem.count = (int) allCount;
                    allItem.iconResId = R.drawable.ic_allmeters;

                    if (selectedGroupNames != null) {
                        allItem.selected = selectedGroupNames.contains(allGroup.name);
                    }

                    gdis.add(allItem);
                }
                // Groups keep the collator order from above and are listed only with at least one
                // matching meter. In the example above, groups 1 and 2 appear with counts 2 and 1.
                for (Group g : groups) {
                    Integer gm = groupCount.get(g.id);
                    if (gm != null && gm > 0) {
                        ListItem<Group> item = new ListItem<Group>();
                        item.value = g;
                        item.id = g.id;
                        item.name = g.name;
                        item.count = gm != null ? gm : 0;
                        item.iconResId = R.drawable.ic_group;

                        if (selectedGroupNames != null) {
                            item.selected = selectedGroupNames.contains(g.name);
                        }

                        gdis.add(item);
                    }
                }

                return gdis;
            }
        }
    }


    /**
     * Shows the start confirmation text: the number of devices needing update and the config's
     * logical name, plus an interval-log reset note when the config sets causesIntervalLogReset.
     */
    public static class UpdateStatusFragment extends Fragment {

        @Inject
        UpdateController updateManager;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.fragment_meter_update_status, container, false);

            TextView tv = (TextView) root.findViewById(R.id.txt_dialog);
            // The count comes from getDevicesNeedingUpdate, the same list that StartUpdateTask
            // requires to be non-empty before returning Ok.
            String meterText = String.format(getString(R.string.meter_update_start_message), "" + updateManager.getDevicesNeedingUpdate().size(), updateManager.getConfig().logicalName);
            if (updateManager.getConfig().causesIntervalLogReset) {
                meterText += meter.base.StringUtil.LINE_SEPARATOR + meter.base.StringUtil.LINE_SEPARATOR + getString(R.string.meter_update_interval_logger_reset);
            }
            tv.setText(meterText);
            return root;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Injection runs in onCreate, which the framework calls before onCreateView, so
            // updateManager is set when the text is built.
            super.onCreate(savedInstanceState);

            ((App) getContext().getApplicationContext()).getAppDatabase().inject(this);
        }
    }
}
