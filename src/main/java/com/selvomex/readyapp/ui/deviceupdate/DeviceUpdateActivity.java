/*
 * Runs a firmware update for one chosen MTU. The user picks an MTU and confirms, and the activity
 * then drives the shared update controller, tracking progress in a DeviceUpdateState that decides
 * which fragment fills the container: the selection list, an OK/Cancel dialog or a progress view.
 * Controller events arrive through the UpdateCallback field and reader failures through the
 * ReaderDeviceCallback methods; both are registered in onResume and removed in onPause.
 * Dependencies are injected at the very start of onCreate, before anything reads them. The
 * MtuOrderLog change tracker records session events, is carried across recreation in the
 * saved-instance bundle, and is handed to MTUJobIntentService once the activity finishes.
 */
package com.selvomex.readyapp.ui.deviceupdate;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.view.MenuItem;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import com.selvomex.androidutils.reader.ConnectDeviceType;
import com.selvomex.androidutils.reader.ReaderDevice;
import com.selvomex.androidutils.reader.ReaderDeviceCallback;
import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.databinding.ContainerBaseBinding;
import com.selvomex.readyapp.installation.mtu.MTUJobIntentService;
import com.selvomex.readyapp.meter.DeviceUpdateManager;
import com.selvomex.readyapp.meter.UpdateCallback;
import com.selvomex.readyapp.meter.UpdateController;
import com.selvomex.readyapp.meter.UpdateTarget;
import com.selvomex.readyapp.orderlog.MtuOrderLog;
import com.selvomex.readyapp.ui.BaseActivity;
import com.selvomex.readyapp.ui.dialog.DialogManager;
import com.selvomex.readyapp.ui.dialogs.OkCancelFragment;
import com.selvomex.readyapp.ui.dialogs.ProgressFragment;
import com.selvomex.readyapp.ui.dialogs.viewmodel.OkCancelViewModel;
import com.selvomex.readyapp.ui.dialogs.viewmodel.ProgressViewModel;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.SelectMtuListFragment;
import com.selvomex.readyapp.util.AndroidUtils;
import meter.base.StringUtil;

import app.telegram.model.KmpPacket;
import app.util.AppLog;
import telegram.TelegramSnapshot;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class DeviceUpdateActivity
        extends BaseActivity
        implements ReaderDeviceCallback
        , SelectMtuListFragment.SelectMtuListener
        , OkCancelFragment.OkCancelListener
{

    /**
     * States that need a live BCU connection. In these states updateFragment shows the
     * connection-problem dialog instead of a fragment, and handleConnectionLost acts only when the
     * state is one of them.
     */
    private static final List<DeviceUpdateState> ACTIVE_STATES =
            Arrays.asList(DeviceUpdateState.SELECT_MTU
                    , DeviceUpdateState.IN_PROGRESS
                    , DeviceUpdateState.CONNECTING);
    private static final String TAG = "DeviceUpdateActivity";
    /**
     * Starting state for a fresh session; onCreate may replace it with the saved state or with
     * NO_DEVICES.
     */
    private DeviceUpdateState state = DeviceUpdateState.SELECT_MTU;
    private OkCancelViewModel messageViewModel;
    private ProgressViewModel progressViewModel;
    /**
     * Session log written to by nearly every handler. It is set to null by saveChangeTracker,
     * which runs only in onDestroy when the activity is finishing.
     */
    private MtuOrderLog changeTracker;
    /**
     * These fields are package-private so DeviceUpdateActivityInjector can assign them during the
     * inject call in onCreate.
     */
    PowerManager powerManager;
    UpdateController deviceUpdateManager;
    MeterRepository keyRepository;
    ReaderManager deviceReader;

    /**
     * Receives controller events only between onResume and onPause. Each non-null event is written
     * to the change tracker and then mapped to a new state and dialog content.
     */
    private UpdateCallback listener = new UpdateCallback() {

        @Override
        public void onEvent (UpdateTarget aDeviceUpdateInfo, DeviceUpdateManager.UpdateEvent aDeviceUpdateEvent) {
            String serialNumber = null;

            if (aDeviceUpdateInfo != null)
                serialNumber = aDeviceUpdateInfo.serialNumber;

            AppLog.logInfo(TAG, "DeviceUpdateInfo.serialNumber: " + serialNumber
                    + " DeviceUpdateEvent: " + aDeviceUpdateEvent);

            // The null check comes after the log line, so an event without a target still shows up
            // in the log before it is dropped.
            if (aDeviceUpdateInfo == null) {
                AppLog.logTrace(TAG, "IDeviceUpdateListener event was null, we skip it.");
                return;
            }

            changeTracker.logAmiAmrConfigurationEvent(aDeviceUpdateInfo.serialNumber, aDeviceUpdateEvent);

            switch (aDeviceUpdateEvent) {
                case ConnectingToMeter:
                    state = DeviceUpdateState.CONNECTING;
                    progressViewModel.message.setValue(getString(R.string.connecting_to_device
                            , aDeviceUpdateInfo.serialNumber));
                    updateFragment();
                    break;
                case UpdateMeterFailed:
                case UpdateMeterInterrupted:
                    // Releases the wake lock taken in startUpdate. Every terminal event (failed,
                    // interrupted, not possible, completed) releases it.
                    AndroidUtils.releaseWakeLock();
                    state = DeviceUpdateState.FAILED;
                    messageViewModel.setDialogMessageRes(getApplicationContext()
                            , R.string.error
                            , R.string.device_update_failed, false);
                    updateFragment();
                    break;
                case UpdateMeterNotPossible:
                    AndroidUtils.releaseWakeLock();
                    state = DeviceUpdateState.FAILED;
                    messageViewModel.setDialogMessageRes(getApplicationContext()
                            , R.string.error
                            , R.string.device_update_not_possible
                            , false);
                    updateFragment();
                    break;
                case UpdateMeterCompleted:
                    AndroidUtils.releaseWakeLock();
                    state = DeviceUpdateState.DONE;
                    // An empty already-updated list counts as a fresh update; any entry there
                    // means the device was already updated.
                    int msgResource = deviceUpdateManager.getDevicesAlreadyUpdated().isEmpty() ? R.string.device_updated : R.string.device_already_updated;
                    // The message is the fresh-or-already-updated text, two separators, then the
                    // completion text filled with the serial number and the config's logical name.
                    String completeMsg = getString(msgResource)
                            + StringUtil.separator
                            + StringUtil.separator
                            + String.format(getString(R.string.device_update_complete_message)
                            , aDeviceUpdateInfo.serialNumber, deviceUpdateManager.getConfig().logicalName);

                    messageViewModel.setDialogMessage(getApplicationContext()
                            , getString(R.string.device_update_status), completeMsg, false);
                    updateFragment();
                    break;
                // No updateFragment call here: the progress fragment shown for CONNECTING stays in
                // place and only its message text changes.
                case UpdateMeterStarted:
                    state = DeviceUpdateState.IN_PROGRESS;
                    progressViewModel.message.setValue(getString(R.string.device_update_in_progress___));
                    break;
                case ValidatingConnectedDevice:
                case ValidatingUpdate:
                    // Validation has no known length, so the progress bar switches to
                    // indeterminate; the state is left unchanged.
                    progressViewModel.indeterminate.setValue(true);
                    progressViewModel.message.setValue(getString((R.string.validating_device___)));
                    updateFragment();
                    break;
                default: // ignored
                    break;
            }

        }

        @Override
        public void onProgress(UpdateTarget device, int progress, int max) {
            progressViewModel.message.setValue(getString(R.string.device_update_in_progress___));
            progressViewModel.indeterminate.setValue(false);
            // Float division keeps fractions that integer division would drop. For example,
            // progress 30 of max 120 gives 0.25 * 100 = 25 percent.
            progressViewModel.progress.setValue((int) (((float) progress / (float) max) * 100.0f));
        }

        @Override
        public void onFrameReceived () {
            // ignored
        }

        @Override
        public void onConnectionLost() {
            AppLog.logInfo(TAG, "onConnectionLost");
            handleConnectionLost();
        }
    };

    /**
     * Acts only while the controller is not running. While it runs, this callback does nothing,
     * and the listener's onConnectionLost is the route into handleConnectionLost.
     */
    @Override
    public void onDeviceFailed (ReaderDevice aDevice) {
        AppLog.logTrace(TAG, "onConnectionLost() : " + aDevice.getName());
        if (!deviceUpdateManager.isRunning())
            handleConnectionLost();
    }

    /**
     * Picks the fragment for the current state. It reuses the fragment already tagged as current
     * when that fragment has the right type, otherwise it creates a new one, then replaces the
     * container contents under the same tag.
     */
    private void updateFragment() {

        // In an active state without a single supported BCU, only the connection dialog is shown
        // and the fragment is left as it is.
        if (isActiveState(state)
                && !deviceReader.hasSingleSupportedBcu()) {
            showConnectionProblem();
            return;
        }

        // Looking the fragment up by its fixed tag lets the same instance be reused across
        // repeated calls and after recreation.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG + "_current");

        switch (state) {
            case SELECT_MTU:
                if (!(fragment instanceof SelectMtuListFragment)) {
                    fragment = SelectMtuListFragment.newInstance();
                }
                break;
            case CONFIRM_START:
            case FAILED:
            case NO_DEVICES:
            case PAUSED:
            case DONE:
                if (!(fragment instanceof OkCancelFragment)) {
                    fragment = OkCancelFragment.newInstance();
                }
                break;
            case CONNECTING:
                if (!(fragment instanceof ProgressFragment)) {
                    fragment = ProgressFragment.newInstance();
                }
                break;
            // These states keep whatever fragment is current. For IN_PROGRESS, that is the
            // progress fragment from CONNECTING, which is then committed again.
            case IN_PROGRESS:
            case ABORTED:
                AppLog.logVerbose(TAG, "State not handled: " + state );
                break;
            default:
                break;
        }

        // The fragment is null only when the state maps to no fragment and none is current yet; in
        // that case nothing is committed.
        if (fragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, fragment, TAG + "_current");
            transaction.commit();
        }
    }

    private static boolean isActiveState(DeviceUpdateState candidate) {
        return ACTIVE_STATES.contains(candidate);
    }

    /**
     * Ignored outside active states. In IN_PROGRESS, the controller is reset and a failure dialog
     * is shown. In SELECT_MTU or CONNECTING, only the connection-problem dialog appears.
     */
    private void handleConnectionLost() {
        if (isActiveState(state)) {
            if (state == DeviceUpdateState.IN_PROGRESS) {
                deviceUpdateManager.reset();
                state = DeviceUpdateState.FAILED;
                messageViewModel.setDialogMessageRes(
                        getApplicationContext(),
                        R.string.bluetooth_connect_dialog_title,
                        R.string.technical_problem_bcu,
                        false);
                updateFragment();
            } else {
                showConnectionProblem();
            }
        }
    }

    @Override
    public void onMtuSelected(String aSerialNumber, String aSelectedMtu) {
        AppLog.logInfo(TAG, "onMTUSelected: " + aSerialNumber);

        String encryptionKey = keyRepository.getEncryptionKey(aSerialNumber);

        if (encryptionKey == null) {
            state = DeviceUpdateState.FAILED;
            messageViewModel.setDialogMessageRes(getApplicationContext()
                    , R.string.error, R.string.encryption_key_not_found, false);
            updateFragment();
        } else {
            changeTracker.logMtuSelected(aSerialNumber);

            state = DeviceUpdateState.CONFIRM_START;
            deviceUpdateManager.setDevice(KmpCommunicationDevice.create(aSerialNumber, encryptionKey));
            // Requires exactly one entry in getDevices(); any other count ends in FAILED.
            startUpdateConfirmation();
        }
    }

    /**
     * Stamps the finish time, queues the tracker for saving in the background service, and then
     * drops the reference. After this, any handler that touches changeTracker would hit null.
     */
    private void saveChangeTracker() {
        changeTracker.logSessionFinishTime(new Date());

        AppLog.logInfo(TAG, "Handing save change tracker  over to MTUJobIntentService");
        MTUJobIntentService.enqueueSaveChangeTracker(DeviceUpdateActivity.this, null, changeTracker);
        changeTracker = null;
    }

    private void showConnectionProblem() {
        // The check avoids stacking a second copy of the dialog when several callbacks report the
        // same problem. The bundle flag close_calling_activity is passed to the dialog.
        if (!DialogManager.isShowing(DialogManager.DialogType.BCU_C2_CONNECTION_PROBLEM)) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("close_calling_activity", true);
            DialogManager.show(this,
                    DialogManager.DialogType.BCU_C2_CONNECTION_PROBLEM, bundle);
        }
    }

    @Override
    public void onDeviceConnectionChanged(ReaderDevice aDevice, boolean aConnected) {
        // ignored
    }

    @Override
    public void onOkClicked() {
        AppLog.logInfo(TAG, "onOk. State: " + state);
        switch (state) {
            case CONFIRM_START:
                // The BCU connection is checked here, before anything changes, so a refused start
                // leaves the state at CONFIRM_START.
                if (!deviceReader.isConnectedTo(ConnectDeviceType.BCU)) {
                    showConnectionProblem();
                    return;
                }

                state = DeviceUpdateState.CONNECTING;

                // get(0) relies on startUpdateConfirmation having allowed CONFIRM_START only when
                // exactly one device is present.
                UpdateTarget aDeviceUpdateInfo =
                        deviceUpdateManager.getDevices().get(0);

                progressViewModel.showProgress(getString(R.string.firmware_update)
                        , getString(R.string.searching_for_device, aDeviceUpdateInfo.serialNumber)
                        , getString(R.string.device_update_disclaimer_message)
                );
                changeTracker.logStartFirmwareUpdate(aDeviceUpdateInfo.serialNumber);
                // The progress fragment is put on screen before the controller starts, so its
                // first events update a view that is already visible.
                updateFragment();
                startUpdate();
                break;
            case PAUSED:
            case IN_PROGRESS:
            case CONNECTING:
                if (deviceUpdateManager.isRunning()) {
                    changeTracker.cancelFirmwareUpdate();
                    AppLog.logInfo(TAG, "DeviceUpdateManager is started, so we reset");
                    deviceUpdateManager.reset();
                }

                // ABORTED falls into the default branch of goBack, so this goBack call finishes
                // the activity.
                state = DeviceUpdateState.ABORTED;
                goBack();
                break;
            default:
                changeTracker.abortFirmwareUpdate();
                finish();
                break;
        }
    }

    @Override
    public void onCancelClicked() {
        AppLog.logInfo(TAG, "onCancel");
        goBack();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ((App) getApplicationContext()).getAppDatabase().inject(this);
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Restores the state by its enum name and falls back to SELECT_MTU when the key is
            // missing; a name that matches no constant makes valueOf throw
            // IllegalArgumentException.
            state = DeviceUpdateState.valueOf(savedInstanceState.getString("current_state"
                    , DeviceUpdateState.SELECT_MTU.name()));
            changeTracker = savedInstanceState.getParcelable("local_change_tracker");

        } else {
            // A new session starts a tracker with the current date and the Android ID, then
            // records the controller's update configuration.
            changeTracker = MtuOrderLog.createMtuFirmwareUpdate(new Date(), AndroidUtils.getAndroidId(getApplicationContext().getContentResolver()));
            changeTracker.logFirmwareUpdate(deviceUpdateManager.getConfig());
        }

        ContainerBaseBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_device_update);
        binding.setActivity(this);

        if (deviceUpdateManager.isRunning()) {
            AppLog.logInfo(TAG, "Device update already started!");
        }

        // Precondition: an update file id greater than zero must already be selected in the
        // controller when this activity starts.
        if (deviceUpdateManager.getSelectedFileId() <= 0) {
            throw new IllegalStateException("File must be selected prior to this activity!");
        }

        messageViewModel =  ViewModelProviders.of(this).get(OkCancelViewModel.class);
        progressViewModel = ViewModelProviders.of(this).get(ProgressViewModel.class);

        // Keeps only the serial numbers that also appear among the repository's gateway serial
        // numbers. The result is used only to detect the case where no device qualifies.
        List<String> authorizedSerialNumbers = deviceUpdateManager.getSerialNumbers();
        authorizedSerialNumbers.retainAll(keyRepository.getGatewaySerialNumbers());

        if (authorizedSerialNumbers.isEmpty()) {
            // The NO_DEVICES message is set now and is shown by the OkCancelFragment when onResume
            // calls updateFragment.
            state = DeviceUpdateState.NO_DEVICES;
            messageViewModel.setDialogMessageRes(getApplicationContext(),
                    R.string.device_update_status, R.string.device_update_no_devices_found, false);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleanup runs only on a real finish, not on configuration changes. It stops a running
        // update, releases the wake lock and hands off the tracker.
        if (isFinishing()) {
            if (deviceUpdateManager.isRunning()) {
                AppLog.logInfo(TAG, "Update was still running!");
                deviceUpdateManager.reset();
            }

            AndroidUtils.releaseWakeLock();
            saveChangeTracker();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            goBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both listeners are removed here, so no events or fragment transactions are triggered
        // while the activity is not resumed.
        deviceReader.removeConnectionListener(this);
        deviceUpdateManager.clearListener(listener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        deviceReader.addConnectionListener(this);
        deviceUpdateManager.addListener(listener);
        // With a single supported BCU the last known progress and state are replayed to the
        // listener.
        if (deviceReader.hasSingleSupportedBcu()) {
            deviceUpdateManager.replayLastProgress(listener);
            deviceUpdateManager.replayLastState(listener);
        }
        // This runs after the replay, so any state set by the replayed events decides which
        // fragment is shown.
        updateFragment();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The state is stored by name and read back through valueOf in onCreate.
        outState.putString("current_state", state.name());
        // Restored from this bundle in onCreate
        outState.putParcelable("local_change_tracker", changeTracker);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        // The persistable variant stores only the tracker, not the state.
        outState.putParcelable("local_change_tracker", changeTracker);
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    public void onDeviceUpdated(ReaderDevice aDevice) {
        // Ignored
    }

    @Override
    public void onDeviceRetrying(ReaderDevice aDevice) {
        // ignored
    }

    @Override
    public void onDeviceLost(ReaderDevice aDevice) {
        // ignored
    }

    @Override
    public void onFrameSent(ReaderDevice aDevice, byte[] aFrame, TelegramSnapshot aFrameSnap) {
        // Ignored
    }

    @Override
    public void onFrameReceived(ReaderDevice aDevice, byte[] aFrame, KmpPacket aResponse) {
        // Ignored
    }

    /**
     * Back navigation follows the state. CONFIRM_START returns to MTU selection. PAUSED resumes by
     * reconnecting. IN_PROGRESS or CONNECTING pauses and asks for confirmation. Every other state
     * finishes the activity.
     */
    public void goBack() {
        AppLog.logInfo(TAG, "goBack. State: " + state.toString());
        switch (state) {
            case CONFIRM_START:
                // Go back to selection of MTU.
                state = DeviceUpdateState.SELECT_MTU;
                updateFragment();
                break;
            case PAUSED:
                state = DeviceUpdateState.CONNECTING;
                updateFragment();
                startUpdate();
                break;
            case IN_PROGRESS:
            case CONNECTING:
                if (deviceUpdateManager.isRunning()) {
                    AppLog.logInfo(TAG, "Update us running!");
                }

                // PAUSED only shows the cancel question. OK then aborts through onOkClicked, while
                // Cancel or back resumes through the PAUSED branch above.
                state = DeviceUpdateState.PAUSED;
                messageViewModel.setDialogMessageRes(getApplicationContext(),
                        R.string.are_you_sure_you_want_to_cancel,
                        R.string.pausing_will_terminate_connection_to_device,
                        true);
                updateFragment();
                break;

            default:
                finish();
                break;
        }
    }

    /**
     * Allows the start only when the controller holds exactly one device. With zero or several
     * devices, the state becomes FAILED and a generic error dialog is shown.
     */
    public void startUpdateConfirmation() {
        List<UpdateTarget> results = deviceUpdateManager.getDevices();
        if (results.size() == 1) {
            String msg = String.format(getString(R.string.device_update_start_message),
                    results.get(0).serialNumber, deviceUpdateManager.getConfig().logicalName);
            // When the configuration resets the interval log, a warning is appended to the start
            // message after two separators.
            if (deviceUpdateManager.getConfig().causesIntervalLogReset)
                msg += StringUtil.separator + StringUtil.separator + getString(R.string.device_update_interval_logger_reset);

            messageViewModel.setDialogContent(getString(R.string.device_update_status),
                    msg, getString(R.string.start),
                    getString(R.string.cancel), getString(R.string.device_update_disclaimer_message));
            state = DeviceUpdateState.CONFIRM_START;
            updateFragment();

        } else {
            state = DeviceUpdateState.FAILED;
            AppLog.logVerbose(TAG, "Invalid number of devices selected: " + results.size());
            messageViewModel.setDialogMessageRes(getApplicationContext(),
                    R.string.error_unknown_title,
                    R.string.error_unknown, false);

            updateFragment();
        }
    }

    /**
     * The wake lock is taken on every call, but the controller is started only when it is not
     * already running. Resuming from PAUSED therefore never starts a second run.
     */
    public void startUpdate() {
        AndroidUtils.acquireWakeLock(powerManager);
        if (!deviceUpdateManager.isRunning())
            deviceUpdateManager.startUpdate();
    }

    /**
     * Screen states. SELECT_MTU, IN_PROGRESS and CONNECTING are the active ones that need the BCU.
     * ABORTED is set only just before the activity finishes.
     */
    private enum DeviceUpdateState {
        NO_DEVICES,
        SELECT_MTU,
        CONFIRM_START,
        IN_PROGRESS,
        PAUSED,
        ABORTED,
        FAILED,
        DONE,
        CONNECTING
    }
}
