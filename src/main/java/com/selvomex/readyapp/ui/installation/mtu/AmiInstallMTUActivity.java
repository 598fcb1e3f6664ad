/*
 * Runs the whole field workflow for an MTU on one screen: full installation, reconfiguration, or
 * preparation for removal, chosen by the scenario extra that the three intent factories set. Each
 * step either swaps a fragment into the container or shows the progress/error panel. The fragment
 * callbacks implemented here start commands on the injected ConnectionManager, and the results
 * come back through onCommandFinished, onDeviceUpdateEvent and the device check callbacks. The
 * meter serial, MTU serial and address live in installData, and steps are logged to an MtuOrderLog
 * that is queued to MTUJobIntentService when the activity finishes. All screen state is parceled
 * in onSaveInstanceState and read back in onCreate.
 */
package com.selvomex.readyapp.ui.installation.mtu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.selvomex.androidutils.reader.ReaderDevice;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.ami.AmiAmrUtil;
import com.selvomex.readyapp.ami.ParcelableSettings;
import com.selvomex.readyapp.c2.ConnectionListener;
import com.selvomex.readyapp.c2.ConnectionManager;
import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.databinding.MtuInstallationBaseBinding;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.MtuMeterMap;
import com.selvomex.readyapp.db.model.OrderCommand;
import com.selvomex.readyapp.db.model.OrderCommandOption;
import com.selvomex.readyapp.error.InvalidArgumentException;
import com.selvomex.readyapp.installation.mtu.MTUJobIntentService;
import com.selvomex.readyapp.installation.mtu.MtuCommandFactory;
import com.selvomex.readyapp.installation.mtu.MtuResultReceiver;
import com.selvomex.readyapp.installation.mtu.MtuValidator;
import com.selvomex.readyapp.meter.AmiConfigurationUpdateHandler;
import com.selvomex.readyapp.meter.DeviceUpdateManager;
import com.selvomex.readyapp.meter.TurnOnRfRadioUpdateHandler;
import com.selvomex.readyapp.meter.UpdateHandler;
import com.selvomex.readyapp.model.DeviceCheckError;
import com.selvomex.readyapp.model.DeviceCheckState;
import com.selvomex.readyapp.model.DeviceData;
import com.selvomex.readyapp.order.status.InstallStep;
import com.selvomex.readyapp.order.status.JobState;
import com.selvomex.readyapp.order.status.ReadResult;
import com.selvomex.readyapp.order.status.StatusBase;
import com.selvomex.readyapp.order.status.StatusHolder;
import com.selvomex.readyapp.order.status.SyncInfo;
import com.selvomex.readyapp.orderlog.MtuOrderLog;
import com.selvomex.readyapp.orderexecution.OrderExecutionManager;
import com.selvomex.readyapp.ui.BaseActivity;
import com.selvomex.readyapp.ui.SelectMeterFragment;
import com.selvomex.readyapp.ui.devicecheck.DeviceCheckFailureFragment;
import com.selvomex.readyapp.ui.dialog.DialogManager;
import com.selvomex.readyapp.ui.installation.ConfigurationSelectFragment;
import com.selvomex.readyapp.ui.installation.ConfirmConfigurationFragment;
import com.selvomex.readyapp.ui.installation.SelectAmiConfigurationFragment;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.MtuAmiSetupFinishedFragment;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.MtuDeviceCheckFinishedFragment;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.MtuHelper;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.MtuSetupFinishedFragment;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.SelectMtuListFragment;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.SetupEncodedOutputFragment;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.SetupEncodedOutputIdFragment;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.model.MtuConfiguration;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.model.MtuDetails;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.model.MtuInstallInfo;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings.MtuFormState;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings.MtuInstallState;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings.ViewToggleState;
import com.selvomex.readyapp.util.AndroidUtils;
import com.selvomex.readyapp.util.CommandOptionFilter;
import com.selvomex.readyapp.util.RegisterFormatter;
import com.selvomex.readyapp.util.TextHelper;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.utils.ui.AlertDialogs;

import app.util.AppLog;
import f.b.b.crypto.dto.PackitFileDto;
import app.devices.MeterRecord;
import app.telegram.decode.DeviceType;
import kmp.error.KmpException;
import kmp.message.SerializedRegister;
import app.meter.identity.ValueFormatter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

/**
 * Implements every listener that its fragments, the connection manager, the form panel and the
 * result receiver call, so control returns here after each step. The connection listener is
 * registered in onResume and removed again in onPause.
 */
public class AmiInstallMTUActivity extends BaseActivity
        implements SelectMeterFragment.OnSelectMeterListener,
        SelectMtuListFragment.SelectMtuListener,
        SetupEncodedOutputFragment.SetupEncodedOutputListener,
        MtuSetupFinishedFragment.MtuSetupFinishedListener,
        ConnectionListener,
        ConfigurationSelectFragment.OnConfigurationSelectedListener,
        ConfirmConfigurationFragment.ConfirmConfigurationListener,
        MtuAmiSetupFinishedFragment.MtuAmiSetupFinishedListener,
        DeviceCheckFailureFragment.OnDeviceCheckFailureListener,
        MtuDeviceCheckFinishedFragment.MtuDeviceCheckFinishedListener,
        SetupEncodedOutputIdFragment.SetupEncodedOutputIdListener,
        MtuFormState.MtuFormListener,
        MtuResultReceiver.ResultListener {


    private static final String TAG = "AmiInstallMTUActivity";
    /**
     * Every fragment placed by showFragment gets this tag, and handleBack looks it up to decide
     * where back leads.
     */
    private static final String FRAGMENT_TAG = "AmiInstallMTUActivity_current";
    /**
     * Bundle keys shared by onSaveInstanceState and the restore branch of onCreate. SCENARIO_KEY
     * also names the intent extra set by the factories.
     */
    private static final String DATA_KEY = "local_data";
    private static final String CHANGE_TRACKER_KEY = "local_change_tracker";
    private static final String VIEW_MODEL_KEY = "local_view_model";
    private static final String AMI_AMR_CONF_KEY = "local_ami_amr_conf";
    private static final String COMMUNICATION_KEY = "local_communication";
    private static final String SCENARIO_KEY = "mtu_scenario";
    private static final String FORCE_READING_RESULT_KEY = "local_force_reading_result";
    /**
     * Put into the bundle for the connection problem dialog in onNotConverterConnectedFault,
     * always with the value true.
     */
    private static final String CLOSE_CALLING_ACTIVITY_KEY = "close_calling_activity";

    /**
     * Selects the flow. MTUFullInstall starts at meter selection, while the other two start at the
     * MTU list. The value travels as name() in the intent and the saved state and is read back
     * with valueOf, so renaming a constant makes an old stored name throw
     * IllegalArgumentException.
     */
    private enum Scenario {MTUFullInstall, MTUConfiguration, MTURemove}

    /**
     * These injected fields are filled by the injection call at the top of onCreate, which runs
     * before super.onCreate.
     */
    @Inject
    PersistenceManager database;
    @Inject
    ConnectionManager c2Connection;
    @Inject
    OrderExecutionManager orderExecutionManager;
    @Inject
    MeterRepository meterCache;

    /**
     * Session log created for the scenario in onCreate. handOverChangeTracker sets it to null once
     * it has been queued for saving.
     */
    private MtuOrderLog changeTracker;
    /**
     * primaryText holds the meter serial, secondaryText the MTU serial and tertiaryText the meter
     * address. Many methods read the MTU serial from secondaryText instead of taking it as a
     * parameter.
     */
    private MtuInstallState installData;
    private MtuFormState communicationState;
    /**
     * showFragment calls showPrimary, and showProgress, showError and showErrorWithRetry call
     * showSecondary, so this toggles between the step fragment and the communication panel.
     */
    private ViewToggleState progressViewModel;
    /**
     * Holds the AMI settings stored by onConfigurationSelected(ParcelableSettings), which
     * onAcceptClicked turns into the update. On a fresh start it is an empty ParcelableSettings.
     */
    private ParcelableSettings amiAmrConfiguration;
    private Scenario scenario;
    /**
     * Last ReadResult seen by handleForceReadingResult. handleCreateSyncIdResult needs its encoded
     * output ID and shows it as the final result, so it is kept here and saved with the instance
     * state.
     */
    private ReadResult forceReadingResult;
    private MtuInstallationBaseBinding binding;

    /**
     * The three factories differ only in the scenario name they put in the extra. An intent
     * without the extra is treated as a full installation in onCreate.
     */
    public static Intent createFullInstallIntent(Context context) {
        Intent intent = new Intent(context, AmiInstallMTUActivity.class);
        intent.putExtra(SCENARIO_KEY, Scenario.MTUFullInstall.name());
        return intent;
    }

    public static Intent createRemoveIntent(Context context) {
        Intent intent = new Intent(context, AmiInstallMTUActivity.class);
        intent.putExtra(SCENARIO_KEY, Scenario.MTURemove.name());
        return intent;
    }

    public static Intent createConfigurationIntent(Context context) {
        Intent intent = new Intent(context, AmiInstallMTUActivity.class);
        intent.putExtra(SCENARIO_KEY, Scenario.MTUConfiguration.name());
        return intent;
    }


    /**
     * Terminal error panel. Unlike showErrorWithRetry, it resets the connection first and passes
     * false as the last argument to showFirstState. Removal completion also goes through here, so
     * the connection is closed once the MTU is ready.
     */
    private void showError(String activity, String msg) {
        AppLog.logInfo(TAG, "showError: " + activity + ", " + msg);

        resetConnection();
        progressViewModel.showSecondary();
        communicationState.showFirstState(activity, msg, false);
        binding.executePendingBindings();
    }

    /**
     * Attaches the selected MTU, with the key cached for its serial, to the connection manager.
     * The later executeCommands calls in this class name no device of their own.
     */
    private void applyEncryptionKey(String gatewaySerialNumber) {
        String encryptionKey = meterCache.getEncryptionKey(gatewaySerialNumber);
        c2Connection.attachDevice(KmpCommunicationDevice.create(gatewaySerialNumber, encryptionKey));
    }

    private void resetConnection() {
        AppLog.logDebug(TAG, "Resetting C2ConnectionManager");
        c2Connection.reset();
    }

    /**
     * Stamps the finish time and queues the log in the background service with no result receiver,
     * then clears the field. A second call in the same instance would find changeTracker null, so
     * it runs only from onPause when the activity is finishing.
     */
    private void handOverChangeTracker() {
        changeTracker.logSessionFinishTime(new Date());
        AppLog.logInfo(TAG, "Handing save change tracker  over to MTUJobIntentService");
        MTUJobIntentService.enqueueSaveChangeTracker(this, null, changeTracker);
        changeTracker = null;
    }

    @Override
    public void onPreviousClicked() {
        handleBack();
    }

    /**
     * Offers the AMI/AMR configurations that follow the encoded output setup. Only order command
     * options matching one of the validate topics and the default inventory are listed. A null or
     * empty list, or a SQLException, keeps the current screen and shows a warning dialog instead.
     */
    @Override
    public void onSetupFinished() {
        List<String> topicFilter = AmiAmrUtil.getAllValidateTopics();
        try {
            ArrayList<OrderCommandOption> options = CommandOptionFilter.getOptionsMatchingDefaultInventory(database, topicFilter);
            if (options != null && options.size() > 0) {
                Fragment fragment = SelectAmiConfigurationFragment.newInstance(options, amiAmrConfiguration);
                showFragment(fragment);
            } else {
                AppLog.logInfo(TAG, "No configuration for meter");
                AlertDialogs.showMessage(this, R.string.warning, R.string.no_configurations_found_for_meter);
            }
        } catch (SQLException ex) {
            AppLog.logVerbose(TAG, "Could not retrieve Order command options");
            AlertDialogs.showMessage(this, R.string.warning, R.string.no_configurations_found_for_meter);
        }
    }

    /**
     * Starts the readability check on the MTU whose serial is in secondaryText. The check's events
     * are handled by onDeviceCheckEvent, onDeviceData and onDeviceCheckError below.
     */
    @Override
    public void onDone() {
        showProgress(
                getString(R.string.testing_device_connections),
                getString(R.string.checking_connection));
        connectToMeter(installData.secondaryText.getValue());
    }

    @Override
    public void onDeviceDisconnected() {
        installData.clear();
    }

    /**
     * Receiver callback wired up in handleCreateSyncIdResult for the saved MtuMeterMap. The cache
     * was reset before the save and is rebuilt here, but only while the activity is not destroyed.
     */
    @Override
    public void onResult(int resultCode, Bundle resultData) {
        if(!isDestroyed()){
            meterCache.rebuildCache(orderExecutionManager);
        }
    }

    /**
     * First step of a full installation. Records the meter, fills the address from the cached
     * meter's two address fields joined by joinNonEmpty, and moves on to the MTU list.
     */
    @Override
    public void onMeterSelected(String meterSerial) {
        installData.showPrimary(meterSerial);
        CachedMeter meter = meterCache.getMeterBySerialNumber(meterSerial);
        installData.tertiaryText.setValue(TextHelper.joinNonEmpty(meter.address, meter.address2));
        changeTracker.logMeterSelected(meterSerial);
        showFragment(SelectMtuListFragment.newInstance());
    }

    /**
     * Retry action on the error panel. Removal sends the RF-off command again, and the other
     * scenarios restart by re-reading the MTU configuration.
     */
    @Override
    public void onFirstAction() {
        AppLog.logInfo(TAG, "User selected to retry during: " + scenario.name());
        if (scenario.equals(Scenario.MTURemove)) {
            startRemoval();
        } else {
            readMtuConfiguration(installData.secondaryText.getValue());
        }
    }

    /**
     * Exit action on the error panel: drops the connection before closing.
     */
    @Override
    public void onSecondAction() {
        AppLog.logInfo(TAG, "User clicked OK to exit during: " + scenario.name());
        resetConnection();
        finish();
    }

    /**
     * Always throws UnsupportedOperationException after logging.
     */
    @Override
    public void onReEvaluateRequested() {
        AppLog.logInfo(TAG, "User clicked on ReEvaluateMeter");
        throw new UnsupportedOperationException("Not supported in AMI, only linIQ");
    }

    /**
     * Retry from the device check screens. Removal repeats startRemoval, and the other scenarios
     * rerun the readability check through onDone.
     */
    @Override
    public void onNextStep() {
        AppLog.logInfo(TAG, "onRetryClicked");
        if (scenario.equals(Scenario.MTURemove)) {
            startRemoval();
        } else {
            onDone();
        }
    }

    /**
     * Shows progress and sends the get-configuration order. The configuration comes back as an
     * InstallStep in onCommandFinished and is handled by handleGetConfigurationResult.
     */
    public void readMtuConfiguration(String mtuSerialNumber) {
        showProgress(getString(R.string.reading_configuration),
                String.format(getString(R.string.reading_mtu_XX___), mtuSerialNumber));
        AppLog.logInfo(TAG, "Getting MTU Configuration");
        // 1. read MtuConfiguration
        c2Connection.executeCommands(MtuCommandFactory.createGetConfigurationOrder());
    }

    /**
     * Callers here pass the MTU serial held in secondaryText. The start of the check is logged
     * before the key lookup, so a missing key still leaves a log entry and then ends on the
     * terminal error, which resets the connection.
     */
    public void connectToMeter(String gatewaySerialNumber) {

        changeTracker.logStartReadabilityCheck(gatewaySerialNumber);
        String encryptionKey = meterCache.getEncryptionKey(gatewaySerialNumber);

        if (encryptionKey != null) {
            c2Connection.startDeviceCheck(KmpCommunicationDevice.create(gatewaySerialNumber, encryptionKey));
        } else {
            showError(getString(R.string.error), getString(R.string.encryption_key_not_found));
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * On a fresh start, builds empty state, resolves the scenario and opens the first screen. On
     * recreation, every state object comes from the saved bundle and the fragment manager restores
     * the visible fragment itself, so no fragment is shown here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        App app = (App)getApplicationContext();
        app.getAppDatabase().inject(this);
        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this, R.layout.ami_install_mtu_activity);
        binding.setLifecycleOwner(this);

        if (savedInstanceState == null) {

            amiAmrConfiguration = new ParcelableSettings();
            progressViewModel = new ViewToggleState();
            communicationState = new MtuFormState(this);
            installData = MtuInstallState.fromDetails(new MtuInstallInfo(null, null, ""));

            Intent intent = getIntent();

            // With no extra, the flow is a full installation. An unrecognised name makes valueOf
            // throw IllegalArgumentException.
            if (intent.hasExtra(SCENARIO_KEY)) {
                scenario = Scenario.valueOf(intent.getStringExtra(SCENARIO_KEY));
            } else {
                scenario = Scenario.MTUFullInstall;
            }

            switch (scenario) {
                case MTUConfiguration:
                    changeTracker = MtuOrderLog.createMtuConfiguration(
                            new Date(), AndroidUtils.getAndroidId(getApplicationContext().getContentResolver()));
                    setTitle(R.string.configure_mtu);
                    break;
                case MTURemove:
                    changeTracker = MtuOrderLog.createMtuRemove(
                            new Date(), AndroidUtils.getAndroidId(getApplicationContext().getContentResolver()));
                    setTitle(R.string.remove_mtu);
                    break;
                default:
                    changeTracker = MtuOrderLog.createMtuInstallation(
                            new Date(), AndroidUtils.getAndroidId(getApplicationContext().getContentResolver()));
                    break;
            }

            // Configuration and removal start from the MTU list with an empty meter serial. In
            // configuration, handleGetConfigurationResult later fills it from the MTU's label.
            if (scenario.equals(Scenario.MTUConfiguration) || scenario.equals(Scenario.MTURemove)) {
                installData.showPrimary("");
                Fragment fragment = SelectMtuListFragment.newInstance();
                showFragment(fragment);
            } else {
                Fragment fragment = SelectMeterFragment.newInstance(false, null, false, true);
                showFragment(fragment);
            }
        } else {
            // The restore branch relies on every key written in onSaveInstanceState. The scenario
            // string must be present for valueOf to succeed.
            installData = savedInstanceState.getParcelable(DATA_KEY);
            changeTracker = savedInstanceState.getParcelable(CHANGE_TRACKER_KEY);
            progressViewModel = savedInstanceState.getParcelable(VIEW_MODEL_KEY);
            amiAmrConfiguration = savedInstanceState.getParcelable(AMI_AMR_CONF_KEY);
            communicationState = savedInstanceState.getParcelable(COMMUNICATION_KEY);
            scenario = Scenario.valueOf(savedInstanceState.getString(SCENARIO_KEY));
            forceReadingResult = (ReadResult) savedInstanceState.getSerializable(FORCE_READING_RESULT_KEY);

            // A restored MtuFormState gets this new activity instance as its listener. If none was
            // saved, a fresh one is built.
            if (communicationState == null) {
                communicationState = new MtuFormState(this);
            } else {
                communicationState.setListener(this);
            }

        }

        // The switch above runs only on a fresh start, so the configuration and removal titles are
        // set again here for the restore path.
        if (scenario.equals(Scenario.MTUConfiguration)) {
            setTitle(R.string.configure_mtu);
        } else if (scenario.equals(Scenario.MTURemove)) {
            setTitle(R.string.remove_mtu);
        }

        // Only logs each reader's state. readerManager is inherited, since this class does not
        // declare it.
        for (ReaderDevice device : readerManager.getDevices()) {
            AppLog.logInfo(TAG, "Reader device in state: " + device.getState());
        }

        // Bindings are set on every creation, fresh or restored, so the layout shows the current
        // state objects.
        binding.setViewModel(progressViewModel);
        binding.mtuInformation.setViewModel(installData);
        binding.mtuCommunication.setViewModel(communicationState);
    }

    /**
     * The up button follows the same rules as the back key through handleBack.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            handleBack();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The listener is removed on every pause so callbacks do not target a screen that is not in
     * front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        c2Connection.removeListener(this);

        // Only a finishing activity drops the connection and hands the log over. A pause for a
        // configuration change or another screen keeps both.
        if (isFinishing()) {
            resetConnection();
            handOverChangeTracker();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        c2Connection.setListener(this, true);
    }

    /**
     * Every state object goes into the bundle, so each must stay Parcelable, and ReadResult must
     * stay Serializable. The MtuFormState listener is not relied on after restore, because
     * onCreate sets it again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(DATA_KEY, installData);
        outState.putParcelable(CHANGE_TRACKER_KEY, changeTracker);
        outState.putParcelable(VIEW_MODEL_KEY, progressViewModel);
        outState.putParcelable(AMI_AMR_CONF_KEY, amiAmrConfiguration);
        outState.putParcelable(COMMUNICATION_KEY, communicationState);
        outState.putString(SCENARIO_KEY, scenario.name());
        outState.putSerializable(FORCE_READING_RESULT_KEY, forceReadingResult);

        super.onSaveInstanceState(outState);
    }

    /**
     * Shows the connection problem dialog and passes the close-calling-activity flag to it in the
     * bundle.
     */
    @Override
    public void onNotConverterConnectedFault() {
        Bundle bundle = new Bundle();
        bundle.putBoolean(CLOSE_CALLING_ACTIVITY_KEY, true);
        DialogManager.show(this, DialogManager.DialogType.BCU_C2_CONNECTION_PROBLEM, bundle);
    }

    /**
     * Back navigation for the key, the up button and cancelled operations.
     */
    public void handleBack() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        // Some steps go back to an earlier step of the flow instead of leaving the activity
        if (currentFragment != null && currentFragment.isVisible()) {
            // In a full installation, back from the MTU list clears the selection and returns to
            // meter selection. In the other scenarios, the MTU list is the first screen, so back
            // falls through.
            if (currentFragment instanceof SelectMtuListFragment &&
                    scenario == Scenario.MTUFullInstall) {
                installData.clear();
                Fragment fragment = SelectMeterFragment.newInstance(false, null, false, true);
                showFragment(fragment);
                return;
            }
            else if (currentFragment instanceof MtuSetupFinishedFragment
                    || currentFragment instanceof SetupEncodedOutputIdFragment) {
                onBackToStart();
                return;
            }
            else if (currentFragment instanceof ConfirmConfigurationFragment) {
                onSetupFinished();
                return;
            }
        }
        // Any other case ends here, including the progress panel whose fragment showProgress
        // removed. It uses the base back behaviour, then resets the connection.
        super.onBackPressed();
        resetConnection();
    }

    /**
     * Confirmation accepted on ConfirmConfigurationFragment. In removal, this starts the RF-off
     * order; otherwise it starts the AMI configuration update on the selected MTU.
     */
    @Override
    public void onAcceptClicked() {

        showProgress(
                getString(R.string.establishing_connection),
                String.format(getString(R.string.connecting_to_device),
                        installData.secondaryText.getValue()));

        // startRemoval shows its own progress text, which replaces the text shown just above.
        if (scenario.equals(Scenario.MTURemove)) {
            startRemoval();
        } else {

            changeTracker.logSelectedAmiAmrConfiguration(amiAmrConfiguration);
            // The stored payload is chosen by the priority of the selected settings.
            PackitFileDto file = AmiAmrUtil.loadOrderPayload(database, amiAmrConfiguration.priority);
            // TurnOnRfRadioUpdateHandler goes into the pre-operation list. The post-operation list
            // gets an AmiConfigurationUpdateHandler built from the selected min and max values.
            // Both lists are passed to startUpdate.
            List<UpdateHandler> preOperations = new ArrayList();
            preOperations.add(new TurnOnRfRadioUpdateHandler());
            List<UpdateHandler> postOperations = new ArrayList();
            postOperations.add(new AmiConfigurationUpdateHandler(
                    amiAmrConfiguration.minValue, amiAmrConfiguration.maxValue, true));

            String serialNumber = installData.secondaryText.getValue();
            String encryptionKey = meterCache.getEncryptionKey(serialNumber);

            // Both the MTU serial and its cached key are required. If either is missing, the
            // terminal error is shown and no update starts.
            if (serialNumber != null && encryptionKey != null) {
                KmpCommunicationDevice device = KmpCommunicationDevice.create(serialNumber, encryptionKey);
                c2Connection.startUpdate(file, preOperations, postOperations, device);
            } else {
                showError(getString(R.string.error), getString(R.string.encryption_key_not_found));
            }
        }
    }

    /**
     * Looks the fragment up by container id rather than by tag, and removes whatever is there.
     * commit() applies the removal asynchronously, after which handleBack finds no visible step
     * fragment.
     */
    public void clearCurrentFragment() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
        if (current != null) {
            FragmentTransaction tra = getSupportFragmentManager().beginTransaction();
            tra.remove(current);
            tra.commit();
        }
    }

    /**
     * Records the start of the removal for the MTU and sends the RF-off order. onCommandFinished
     * recognises its completion by the option name AppInternal_SetRFStatusOff, because that result
     * carries no status object.
     */
    public void startRemoval() {
        showProgress(
                getString(R.string.establishing_connection),
                String.format(getString(R.string.connecting_to_device),
                        installData.secondaryText.getValue()));

        changeTracker.startRemove(installData.secondaryText.getValue());
        c2Connection.executeCommands(MtuCommandFactory.createRfOffOrder());
    }

    /**
     * replace() leaves at most one step fragment in the container, always under FRAGMENT_TAG.
     */
    private void showFragment(Fragment fragment) {
        progressViewModel.showPrimary();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.replace(R.id.container, fragment, FRAGMENT_TAG);

        transaction.commit();
    }

    /**
     * The step fragment is removed before the panel appears, so its controls go away while a
     * command runs. executePendingBindings pushes the new panel text at once.
     */
    private void showProgress(String title, String message) {
        AppLog.logInfo(TAG, "showProgress: " + title + ", " + message);
        clearCurrentFragment();
        progressViewModel.showSecondary();
        communicationState.showSecondState(title, message, true);
        binding.executePendingBindings();
    }

    /**
     * Attaches the MTU to the connection before anything else is sent. Removal then asks for
     * confirmation, while installation and configuration read the MTU's current configuration.
     */
    @Override
    public void onMtuSelected(String mtuSerialNumber, String name) {
        installData.showSecondary(mtuSerialNumber);
        changeTracker.logMtuSelected(mtuSerialNumber);
        applyEncryptionKey(mtuSerialNumber);

        if (scenario.equals(Scenario.MTURemove)) {
            Fragment fragment = ConfirmConfigurationFragment.newInstance(
                    getString(R.string.are_you_sure_you_want_to_prepare_mtu_for_removal),
                    "", "", false);

            showFragment(fragment);
        } else {
            readMtuConfiguration(mtuSerialNumber);
        }
    }

    /**
     * Keeps the connection open and passes true to showFirstState. The panel's first action leads
     * to onFirstAction, which repeats the step.
     */
    private void showErrorWithRetry(String title, String msg) {
        AppLog.logInfo(TAG, "showErrorWithRetry: " + title + ", " + msg);
        progressViewModel.showSecondary();
        communicationState.showFirstState(title, msg, true);
        binding.executePendingBindings();
    }

    /**
     * Only logs. The screen change for a finished operation comes from the other callbacks.
     */
    @Override
    public void onOperationFinished(String mtuSerialNumber) {
        AppLog.logInfo(TAG, "onOperationFinished: " + mtuSerialNumber);
    }

    /**
     * Used by handleBack and the finished screen to go back to the start of the MTU path.
     */
    @Override
    public void onBackToStart() {
        readMtuConfiguration(installData.secondaryText.getValue());
    }

    /**
     * The user confirmed creating the MTU-meter relation for this encoded output ID. The resulting
     * SyncInfo goes to handleCreateSyncIdResult.
     */
    @Override
    public void onOutputIdAccepted(String meterSerialNumber, String encodedOutputId) {
        String mtuSerial = installData.secondaryText.getValue();
        changeTracker.logOverrideEncodedOutputId(mtuSerial, meterSerialNumber, encodedOutputId);
        showProgress(
                getString(R.string.creating_meter_gateway_relation),
                String.format(getString(R.string.configuring_mtu_XX___), mtuSerial));

        AppLog.logInfo(TAG, "Sending command to MTU to create a new syncId on MTU: " + mtuSerial);
        c2Connection.executeCommands(MtuCommandFactory.createIncrementSyncIdOrder());
    }

    /**
     * Drops the connection and closes the activity rather than repeating a step.
     */
    @Override
    public void onRetry() {
        // Disconnect the user from the current connection manager
        resetConnection();
        finish();
    }

    /**
     * Progress is shown with a null title and the configuring text for the MTU.
     */
    @Override
    public void onOperationStarted(String mtuSerialNumber) {
        AppLog.logInfo(TAG, "onOperationStarted: " + mtuSerialNumber);
        showProgress(null, String.format(getString(R.string.configuring_mtu_XX___), mtuSerialNumber));
    }

    /**
     * Repeats the readability check on the given MTU. Only the serial is used to restart it.
     */
    @Override
    public void onRetryRequested(String mtuSerialNumber, DeviceCheckError errorCode) {
        AppLog.logInfo(TAG, "User clicked on retry");
        connectToMeter(mtuSerialNumber);
    }

    /**
     * Handles the MtuConfiguration chosen for the MTU. The ParcelableSettings overload at the end
     * handles the AMI settings.
     */
    @Override
    public void onConfigurationSelected(MtuConfiguration mtuConfig) {
        applyConfiguration(installData.secondaryText.getValue(), mtuConfig);
    }

    /**
     * Last step of the flow after the readability check: drops the connection and closes.
     */
    @Override
    public void onDismissed() {
        AppLog.logInfo(TAG, "User clicked on finished af check readability");
        resetConnection();
        finish();
    }

    /**
     * Records the chosen configuration, shows progress and sends the set-configuration order.
     * onCommandFinished does not move on from that order's empty result.
     */
    public void applyConfiguration(String mtuSerialNumber, MtuConfiguration configuration) {

        changeTracker.logSelectedMtuConfiguration(configuration);
        showProgress(
                getString(R.string.setting_up_encoded_output),
                String.format(getString(R.string.configuring_mtu_XX___), mtuSerialNumber));

        AppLog.logInfo(TAG, "Setting MTU Configuration: " + configuration);
        // 2. setup MTU
        c2Connection.executeCommands(MtuCommandFactory.createSetConfigurationOrder(configuration));
    }

    /**
     * A failed operation is terminal. showError resets the connection, and the panel offers no
     * retry.
     */
    @Override
    public void onOperationFailed(String mtuSerialNumber) {
        AppLog.logInfo(TAG, "onOperationFailed: " + mtuSerialNumber);
        showError(getString(R.string.error), getString(R.string.connection_failed));
    }

    /**
     * Builds the finish screen from a reading. The text is the mapped error message when
     * readResult.error is set, otherwise the done text. The volume register is decoded for
     * display, and the last flag is true only in the configuration scenario.
     */
    public void showResult(ReadResult readResult) {
        if (readResult == null) {
            throw new IllegalArgumentException("Missing result");
        }

        String message;

        if (readResult.error != null) {
            message = MtuHelper.getErrorMessage(getApplicationContext(), readResult.error);
        } else {
            message = getString(R.string.done_setting_up_encoded_output);
        }

        Fragment fragment = MtuSetupFinishedFragment.newInstance(
                new MtuDetails(
                        installData.primaryText.getValue(),
                        decodeRegister(readResult.volume1),
                        readResult.hasNoError(),
                        message),
                scenario.equals(Scenario.MTUConfiguration)
        );

        showFragment(fragment);
    }

    /**
     * Updates the progress panel with whatever title and message resources the connection reports.
     */
    @Override
    public void onProgress(boolean isIndeterminate, int progress, int total, int titleRes, int messageRes) {
        AppLog.logInfo(TAG, "OnProgress,  current: " + progress + ", total: " + total);

        String title = null;
        String message = null;

        // Only positive resource ids are resolved. A value of 0 or below leaves the title or
        // message null.
        if (titleRes > 0) {
            title = getString(titleRes);
        }

        if (messageRes > 0) {
            message = getString(messageRes);
            // A message with a %1$s placeholder receives the MTU serial. For example, "Configuring
            // %1$s" with MTU 12345 becomes "Configuring 12345".
            if (message.contains("%1$s")) {
                message = String.format(message, installData.secondaryText.getValue());
            }
        }

        communicationState.showThirdState(title, message, isIndeterminate, progress);
    }

    /**
     * A cancelled operation behaves like the back key, which during progress resets the
     * connection.
     */
    @Override
    public void onOperationCanceled(String mtuSerialNumber) {
        AppLog.logInfo(TAG, "onOperationCanceled: " + mtuSerialNumber);
        handleBack();
    }

    /**
     * Each update event is logged in the tracker before the screen changes. Completion ends on
     * MtuAmiSetupFinishedFragment with true; interrupted, not possible and failed end there with
     * false. Unlisted events change nothing.
     */
    @Override
    public void onDeviceUpdateEvent(String mtuSerialNumber, DeviceUpdateManager.UpdateEvent updateEvent) {
        AppLog.logInfo(TAG, "onUpdateEvent: " + updateEvent);
        changeTracker.logAmiAmrConfigurationEvent(mtuSerialNumber, updateEvent);
        switch (updateEvent) {
            case ConnectingToMeter:
                showProgress(null, getString(R.string.connecting_to_device, mtuSerialNumber));
                break;
            case ValidatingConnectedDevice:
            case ValidatingUpdate:
                showProgress(null, getString(R.string.validating_device___));
                break;
            case UpdateMeterStarted:
                showProgress(null, getString(R.string.configuring_mtu_XX___, mtuSerialNumber));
                break;
            case UpdateMeterCompleted:
                showFragment(MtuAmiSetupFinishedFragment.newInstance(true, amiAmrConfiguration));
                break;
            case UpdateMeterInterrupted:
            case UpdateMeterNotPossible:
            case UpdateMeterFailed:
                showFragment(MtuAmiSetupFinishedFragment.newInstance(false, amiAmrConfiguration));
                break;

            default:
                break;
        }
    }

    /**
     * Central result handler for orders sent through executeCommands. Missing arguments throw
     * IllegalArgumentException. A present result is dispatched by its type; an empty one is
     * matched on the order's option name.
     */
    @Override
    public void onCommandFinished(String serialNumber, OrderCommand orderCommand, StatusHolder result) {

        if (serialNumber == null) {
            throw new IllegalArgumentException("Missing serialNumber");
        }

        if (orderCommand == null) {
            throw new IllegalArgumentException("Missing orderCommand");
        }

        if (result == null) {
            throw new IllegalArgumentException("Missing orderCommandResult");
        }

        AppLog.logDebug(TAG, "Command done: " + orderCommand.optionName);

        StatusBase orderResult = result.result;

        // InstallStep goes to the configuration handler, ReadResult to the reading validation, and
        // SyncInfo to the syncId handler. Any other type is only logged, and the progress panel
        // stays.
        if (orderResult != null) {
            if (orderResult instanceof InstallStep) {
                handleGetConfigurationResult(serialNumber, (InstallStep) orderResult);
            } else if (orderResult instanceof ReadResult) {
                handleForceReadingResult((ReadResult) orderResult);
            } else if (orderResult instanceof SyncInfo) {
                handleCreateSyncIdResult((SyncInfo) orderResult);
            } else {
                AppLog.logVerbose(TAG, "Unknown order result!");
            }
        } else {
            // The result is empty, we handle this based on the option name
            AppLog.logInfo(TAG, "No order result");

            // Only the RF-off order ends the removal. DONE shows the completion text on the
            // terminal panel, which also resets the connection; any other job state offers a
            // retry.
            if (orderCommand.optionName.equals("AppInternal_SetRFStatusOff")) {
                changeTracker.logRemoveMtuCompleted(installData.secondaryText.getValue(), result.state.name());

                if (result.state == JobState.DONE) {
                    showError(getString(R.string.configuration_complete), getString(R.string.meter_is_ready_to_be_removed));
                } else {
                    showErrorWithRetry(getString(R.string.error_unknown_title),
                            getString(R.string.error_unknown));
                }
            } else if (orderCommand.optionName.equals("AppInternal_SetMTUConfiguration")) {
                AppLog.logInfo(TAG, "Set MTU configuration done");
                // nothing to do here
            } else {
                showErrorWithRetry(getString(R.string.error_unknown_title),
                        getString(R.string.error_unknown));
            }
        }
    }

    /**
     * Turns the MTU's current configuration into the encoded output screen. In the configuration
     * scenario, it first works out which meter the MTU belongs to.
     */
    public void handleGetConfigurationResult(String mtuSerialNumber, InstallStep result) {
        if (mtuSerialNumber == null) {
            throw new IllegalArgumentException("Missing gatewaySerialNumber");
        }

        if (result == null) {
            throw new IllegalArgumentException("Missing result");
        }

        try {
            AppLog.logInfo(TAG, "Received GetMTUConfigurationOrderResult: " + result);
            changeTracker.logCurrentMtuConfiguration(result);

            // A unit that is not a volume unit is replaced with the default unit name before the
            // configuration is shown.
            if (!MtuHelper.isVolumeUnit(result.device.getUnit())) {
                AppLog.logInfo(TAG, "MTU Configuration has invalid unit: "
                        + result.device.getUnit() + " we overwrite it with: "
                        + MtuHelper.defaultUnitName());
                result.device.setUnit(MtuHelper.defaultUnitName());
            }

            // In configuration mode, the label read from the MTU is taken as the meter serial.
            if (scenario.equals(Scenario.MTUConfiguration)) {
                String meterSerial = result.label;

                // A non-zero syncId from the MTU must match the one expected for this MTU
                if (result.position != 0) {
                    int expectedSyncId = meterCache.getMtuSyncId(mtuSerialNumber, result.label);

                    if (expectedSyncId != result.position) {
                        throw new InvalidArgumentException(result.position,
                                expectedSyncId, "SyncId (" + result.position
                                + ") from MTU does not match expected syncId: " + expectedSyncId);
                    }

                    meterSerial = meterCache.getMeterSerialNumber(mtuSerialNumber, result.label);
                    AppLog.logInfo(TAG, "Verified OK, syncId: " + result.position +
                            " on mtu: " + mtuSerialNumber + " belongs to: " + meterSerial);
                }

                installData.primaryText.setValue(meterSerial);
                CachedMeter mp = meterCache.getMeterBySerialNumber(meterSerial);

                // If the meter is not in the cache, a retryable error is shown; the retry re-reads
                // the configuration.
                if (mp == null) {
                    AppLog.logVerbose(TAG, "Could not find cached meter for: " + meterSerial);
                    showErrorWithRetry(getString(R.string.error), getString(R.string.device_not_configured));
                    return;
                }

                installData.tertiaryText.setValue(TextHelper.joinNonEmpty(mp.address, mp.address2));
            }

            // Only a full installation lets the encoded output fragment set the output ID.
            boolean setOutputId = AmiInstallMTUActivity.Scenario.MTUFullInstall.equals(scenario);

            Fragment fragment = SetupEncodedOutputFragment.newInstance(result.device, setOutputId);

            showFragment(fragment);
        } catch (InvalidArgumentException ex) {
            AppLog.logError(TAG, "Invalid SyncId!", ex);
            showError(getString(R.string.error), getString(R.string.invalid_mtu_configuration));
        }
    }

    /**
     * Validates a reading from the MTU against the stored MTU-meter mapping and chooses between
     * success, resetting the syncId, and asking to create the relation.
     */
    public void handleForceReadingResult(ReadResult result) {
        if (result == null) {
            throw new IllegalArgumentException("Missing result");
        }

        Fragment fragment;
        // Stored before validation because handleCreateSyncIdResult and onSaveInstanceState need
        // it later.
        forceReadingResult = result;

        AppLog.logInfo(TAG, "Received ForceMTUReadingOrderResult: " + forceReadingResult);
        changeTracker.logForceMtuReadingOrderResult(forceReadingResult);

        if (forceReadingResult.hasNoError()) {

            String mtuSerial = installData.secondaryText.getValue();
            String meterSerial = installData.primaryText.getValue();
            String encodedOutputId = forceReadingResult.encodedOutputId;
            int syncId = forceReadingResult.syncId;

            // The mapping is looked up by MTU serial and encoded output ID. The validator compares
            // it with the meter serial and the syncId from the reading.
            MtuMeterMap mtuMeterMap = meterCache.findMtuMeterMap(mtuSerial, encodedOutputId);

            AppLog.logInfo(TAG, String.format(
                    "Validating MTU: %s, Meter: %s, EOI: %s, SyncId: %s, MtuMeterMap: %s",
                    mtuSerial, meterSerial, encodedOutputId, syncId, mtuMeterMap));

            switch (MtuValidator.validateMtu(mtuSerial, meterSerial, encodedOutputId, syncId, mtuMeterMap)) {

                case MTU_OK:
                    AppLog.logInfo(TAG, "MTU is OK!");
                    // The MTU and the Meter are matching on SyncId and Encoded Output ID
                    // Everything is fine, we show a success page
                    showResult(forceReadingResult);
                    break;

                // A SyncInfo result from this order is handled by handleCreateSyncIdResult, which
                // stores no mapping when the syncId register reads 0.
                case MTU_NEEDS_RESET:
                    AppLog.logInfo(TAG, "MTU syncId needs to be reset");
                    // The MTU needs to be reset to SyncId 0
                    changeTracker.logResetMtuSyncId(mtuSerial, meterSerial, encodedOutputId);

                    showProgress(
                            getString(R.string.resetting_meter_gateway_relation),
                            String.format(getString(R.string.configuring_mtu_XX___), mtuSerial));

                    AppLog.logInfo(TAG, "Sending command to MTU to zero syncId on MTU: " + mtuSerial);
                    c2Connection.executeCommands(MtuCommandFactory.createResetSyncIdOrder());
                    break;


                // The relation is unknown, so the next step comes from onOutputIdAccepted once the
                // user confirms on the fragment.
                case MTU_INVALID:
                    AppLog.logInfo(TAG, "MTU meter constellation is unknown, ask user to create the relation");
                    // The MTU/Meter relation is unknown, we ask the user to confirm that they want to create it
                    fragment = SetupEncodedOutputIdFragment.newInstance(meterSerial, forceReadingResult.encodedOutputId);
                    showFragment(fragment);
                    break;
            }

        } else {
            // We will show the error instead in MtuSetupFinishedFragment
            showResult(forceReadingResult);
        }
    }

    /**
     * Finishes a syncId change. It needs the earlier reading for its encoded output ID, and stores
     * a new MtuMeterMap when the MTU now has a non-zero syncId.
     */
    public void handleCreateSyncIdResult(SyncInfo result) {
        if (result == null) {
            throw new IllegalArgumentException("Missing result");
        }

        AppLog.logInfo(TAG, "Received CreateNewSyncIdOrderResult: " + result);
        changeTracker.logCreateNewSyncIdOrderResult(result);

        // Without a stored reading there is no encoded output ID to map, so a retryable error is
        // shown.
        if (forceReadingResult == null) {
            showErrorWithRetry(getString(R.string.error_unknown_title),
                    getString(R.string.error_unknown));
            return;
        }

        // An info value of 0 means the syncId order succeeded. Any other value shows the retryable
        // error below.
        if (result.info == 0) {
            try {

                // If we have set the MTU syncId (to something other than 0), we save the MtuMeterMap
                if (result.syncIdRegister.getValue() > 0) {
                    AppLog.logInfo(TAG, "Handing Create MtuMeterMap over to MTUJobIntentService");

                    // Integer.parseInt requires a numeric MTU serial. A NumberFormatException
                    // lands in the catch below and shows the retryable error.
                    MtuMeterMap mtuMeterMap = MtuMeterMap.createMtuMeterMap(
                            Integer.parseInt(installData.secondaryText.getValue()),
                            "KAM",
                            forceReadingResult.encodedOutputId,
                            (int)result.syncIdRegister.getValue(),
                            installData.primaryText.getValue());

                    // we are going to add a record to MtuMeterMap, clear MeterRepository for the mtu!
                    meterCache.reset();

                    // new Handler() binds to the main thread's looper, so the receiver's onResult
                    // runs on the UI thread.
                    MtuResultReceiver receiver = new MtuResultReceiver(new Handler());
                    receiver.setListener(this);
                    MTUJobIntentService.enqueueSaveMeterMap(this, receiver, mtuMeterMap);
                } else {
                    AppLog.logInfo(TAG, "SyncId was set to zero, we do not save that in the Mapping table");
                }

                // The earlier reading is shown as the final result; the MTU is not read again.
                showResult(forceReadingResult);

            } catch (Exception ex) {
                AppLog.logError(TAG, "Failed to create MTU meter map", ex);
                showErrorWithRetry(getString(R.string.error_unknown_title),
                        getString(R.string.error_unknown));
            }
        } else {
            // Creating the syncId failed, show an error
            showErrorWithRetry(getString(R.string.error_unknown_title),
                    getString(R.string.error_unknown));
        }
    }

    /**
     * Formats the volume register for display. A null register gives null. A NumberFormatException
     * while converting falls back to the register's raw text.
     */
    private String decodeRegister(SerializedRegister register) {
        if (register == null) {
            return null;
        }

        try {
            MeterRecord record = ValueFormatter.toRecord(register.register, DeviceType.WaterMeter);
            return RegisterFormatter.formatVolume(record.value, record.unit, null, 3);
        } catch (NumberFormatException ex) {
            AppLog.logError(TAG, "Failed to decode register", ex);
            return register.register.getText();
        }
    }

    /**
     * A successful readability check is logged and shown on MtuDeviceCheckFinishedFragment, whose
     * dismissal ends in onDismissed.
     */
    @Override
    public void onDeviceData(DeviceData data) {
        changeTracker.logDeviceCheckSuccess(data);
        AppLog.logInfo(TAG, "onDeviceCheckSuccess");
        Fragment fragment = MtuDeviceCheckFinishedFragment.newInstance(data);
        showFragment(fragment);
    }

    /**
     * Maps check progress to panel texts. SUCCESS and ERROR are only logged, because the outcome
     * arrives through onDeviceData and onDeviceCheckError.
     */
    @Override
    public void onDeviceCheckEvent(String mtuSerialNumber, DeviceCheckState event) {
        AppLog.logInfo(TAG, "onDeviceCheckEvent: " + event);
        switch (event) {
            case SETTING_INSTALLATION_MODE:
            case IDLE:
                showProgress(getString(R.string.establishing_connection),
                        getString(R.string.connecting_to_device, mtuSerialNumber));
                break;
            case POLLING_DEVICE_INSTALL_FRAME:
                showProgress(getString(R.string.testing_device_connections),
                        getString(R.string.checking_connection));
                break;
            case SUCCESS:
                AppLog.logInfo(TAG, "SUCCESS, Only a state, should never be sent as event! Is handled in onDeviceCheckSuccess");
                break;
            case ERROR:
                AppLog.logInfo(TAG, "ERROR, Only a state, should never be sent as event! Is handled in onDeviceCheckError");
                break;
        }
    }

    /**
     * A failed check is logged with its error code and shown on the error variant of the check
     * finished screen. Retry from there goes through onRetryRequested.
     */
    @Override
    public void onDeviceCheckError(String mtuSerialNumber, DeviceCheckError errorCode) {
        changeTracker.logDeviceCheckError(mtuSerialNumber, errorCode);
        AppLog.logInfo(TAG, "onDeviceCheckError: " + mtuSerialNumber + " error: " + errorCode);
        Fragment fragment = MtuDeviceCheckFinishedFragment.newErrorInstance(errorCode);
        showFragment(fragment);
    }

    /**
     * Stores the chosen AMI settings for onAcceptClicked and asks for confirmation.
     */
    @Override
    public void onConfigurationSelected(ParcelableSettings item) {
        if (item == null) {
            throw new IllegalArgumentException("amiAmrConfigurationModel missing");
        }

        amiAmrConfiguration = item;
        String title;
        String description = "";
        String message = "";

        title = getString(R.string.are_you_sure_you_want_to_make_these_configurations);

        // Settings with a description get the frequency text, with min and max cast to int before
        // being formatted, plus the license notice. Otherwise only the label is shown and the
        // notice stays empty.
        if (amiAmrConfiguration.description != null) {
            description = String.format(getString(R.string.configuration_frequency_confirmation),
                    amiAmrConfiguration.label, amiAmrConfiguration.description,
                    String.valueOf((int) amiAmrConfiguration.minValue),
                    String.valueOf((int) amiAmrConfiguration.maxValue));
            message = getString(R.string.selected_ami_radio_frequency_fcc_license_notice);
        } else {
            description = String.format(getString(R.string.configuration_confirmation),
                    amiAmrConfiguration.label);
        }

        // The settings' active flag is passed as the fragment's last argument.
        Fragment fragment = ConfirmConfigurationFragment.newInstance(
                title,
                description,
                message,
                amiAmrConfiguration.active);

        showFragment(fragment);
    }
}
