package com.selvomex.readyapp.ui.installation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.ami.AmiAmrUtil;
import com.selvomex.readyapp.ami.ParcelableSettings;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.ui.SelectMeterFragment;
import com.selvomex.readyapp.util.TextUtils2;
import com.selvomex.readyapp.util.UiUtils;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.cache.MeterRepository;

import javax.inject.Inject;

/**
 * Guide user through process of preparing an AMI meter for removal.
 */
public class AmiRemoveMeterActivity extends BaseConfigurationActivity implements SelectMeterFragment.OnSelectMeterListener,
        ConfigurationSelectFragment.OnConfigurationSelectedListener,
        ConfirmConfigurationFragment.ConfirmConfigurationListener, AmiAmrUploadFragment.OnInstallMeterUploadListener,
        CheckAmiStateFragment.OnCheckAmiStateListener {

    @Inject
    KmpConnection kmpConnection;
    @Inject
    MeterRepository meterStore;

    /**
     * True only after AMI mode led through the configuration list. It decides where back and
     * previous go and is passed to the upload step.
     */
    private boolean preparedForRemoval;
    /**
     * Read from the intent extra and handed on to the finished step.
     */
    private boolean meterExchangeDisabled;

    private TextView addressView;
    private TextView serialNumberView;
    private LinearLayout informationContainer;

    /**
     * These extra keys are literals that onCreate reads back, so both places must use identical
     * strings.
     */
    public static Intent createIntent(Context context, CachedMeter cachedMeter, boolean isMeterExchangeDisabled) {
        Intent intent = new Intent(context, AmiRemoveMeterActivity.class);
        intent.putExtra("extra_cached_meter", cachedMeter);
        intent.putExtra("extra_disable_meter_exchange", isMeterExchangeDisabled);

        return intent;
    }

    /**
     * Entry point for activity
     *
     * @param savedInstanceState saved state, or null on first creation
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_install_meter);
        ((App) getApplicationContext()).getAppDatabase().inject(this);

        addressView = (TextView) findViewById(R.id.meter_address);
        serialNumberView = (TextView) findViewById(R.id.meter_serial_number);
        informationContainer = (LinearLayout) findViewById(R.id.meter_information_container);
        informationContainer.setVisibility(View.GONE);

        Intent intent = getIntent();

        CachedMeter cachedMeter = null;
        if(intent != null) {
            // A meter may be passed along with the intent
            cachedMeter = (CachedMeter) intent.getSerializableExtra("extra_cached_meter");
            // Defaults to false when the extra is absent.
            meterExchangeDisabled = intent.getBooleanExtra("extra_disable_meter_exchange", false);
        }

        if (savedInstanceState != null) {
            preparedForRemoval = savedInstanceState.getBoolean("state_prepared_for_removal", false);
        }

        // A meter in the intent runs onMeterSelected on first creation only, so recreation keeps
        // the step that was shown.
        if (cachedMeter != null && savedInstanceState == null) {

            onMeterSelected(cachedMeter.serialNumber);

        } else if (savedInstanceState == null) {

            UiUtils.replaceFragment(getSupportFragmentManager(), R.id.fragment_container_id, SelectMeterFragment.newInstance(false, null, true));
        }

        updateMeterInfo();
    }

    /**
     * Called when a meter has been selected. Either goes straight to confirmation or checks the
     * AMI state of the meter.
     */
    @Override
    public void onMeterSelected(String meterSerialNumber) {

        CachedMeter meter = meterStore.getMeterBySerialNumber(meterSerialNumber);
        // An unknown serial number is ignored and the current step stays.
        if (meter == null) {
            return;
        }

        // Meters without encryption key but with a gateway go straight to confirmation
        if (TextUtils2.isNullOrBlank(meter.encryptionKey) && !TextUtils2.isNullOrBlank(meter.gatewaySerialNumber)) {

            // Update meter text fields like what the user has just scanned
            setSerialNumber(meter.serialNumber);
            setAddress(meter.address);

            // This path never shows the configuration list, so back and previous lead to meter
            // selection.
            preparedForRemoval = false;

            String title = getString(R.string.are_you_sure_you_want_to_prepare_meter_for_removal);
            // No configuration was chosen here, so the confirmation has no message or notice.
            String message = "";
            String notice = "";

            UiUtils.replaceFragmentSlideRight(getSupportFragmentManager(), R.id.fragment_container_id,
                ConfirmConfigurationFragment.newInstance(title, message, notice, isBatteryWarrantyLost()));

        } else {

            // Filter command options
            boolean amiModeSelected = loadOptionsForFilter(AmiAmrUtil.getAmrTopics(), meter);
            // Filters with the AMR topics. On false nothing changes and the selection step stays.
            if (amiModeSelected) {

                // Update meter text fields like what the user has just scanned
                setSerialNumber(meter.serialNumber);
                setAddress(meter.address);

                // The outcome of this check is handled in onAmiModeSelected and onAmrModeSelected,
                // which set preparedForRemoval.
                UiUtils.replaceFragmentSlideRight(getSupportFragmentManager(), R.id.fragment_container_id,
                        CheckAmiStateFragment.newInstance(getSerialNumber()));
            }
        }
    }

    /**
     * User has gone back from the confirmation. Without a selected configuration the connection
     * and meter info are reset and the meter has to be selected again.
     */
    @Override
    public void onPreviousClicked() {
        // The configuration list is only a valid previous step when the meter went through it.
        if (preparedForRemoval) {
            UiUtils.replaceFragmentSlideLeft(getSupportFragmentManager(), R.id.fragment_container_id,
                ConfigurationSelectFragment.newInstance(commandOptions, configurationModel));
        } else {
            // Resets the connection and clears both meter values before reselection, so the panel
            // shows not available.
            kmpConnection.reset();
            setAddress(null);
            setSerialNumber(null);
            UiUtils.replaceFragmentSlideLeft(getSupportFragmentManager(), R.id.fragment_container_id,
                SelectMeterFragment.newInstance(false, null, true));
        }
    }

    /**
     * Called when the upload step has finished. The final step of the wizard is then shown.
     */
    @Override
    public void onUploadFinished() {
        UiUtils.replaceFragmentSlideRight(getSupportFragmentManager(), R.id.fragment_container_id,
            MeterRemovalFinishedFragment.newInstance(this.meterExchangeDisabled, configurationModel));
    }

    /**
     * Called when we are in ami mode instead of amr mode.
     */
    @Override
    public void onAmiModeSelected() {

        // Set before the list is shown, so confirmation, back and upload follow the configuration
        // path.
        preparedForRemoval = true;

        UiUtils.replaceFragmentSlideLeft(getSupportFragmentManager(), R.id.fragment_container_id,
            ConfigurationSelectFragment.newInstance(commandOptions, configurationModel));
    }

    /**
     * Called when we are in amr mode.
     */
    @Override
    public void onAmrModeSelected() {

        // The AMR path skips the configuration list and goes straight to confirmation.
        preparedForRemoval = false;

        String title = getString(R.string.are_you_sure_you_want_to_prepare_meter_for_removal);
        String message = "";
        String notice = "";

        UiUtils.replaceFragmentSlideRight(getSupportFragmentManager(), R.id.fragment_container_id,
            ConfirmConfigurationFragment.newInstance(title, message, notice, isBatteryWarrantyLost()));
    }

    /**
     * Update the meter address and refresh the shown meter info.
     *
     * @param address meter address
     */
    @Override
    public void setAddress(String address) {
        super.setAddress(address);
        updateMeterInfo();
    }

    /**
     * Update the meter serial number and refresh the shown meter info.
     *
     * @param serialNumber meter serial number
     */
    @Override
    public void setSerialNumber(String serialNumber) {
        super.setSerialNumber(serialNumber);
        updateMeterInfo();
    }

    /**
     * Show which meter is selected
     */
    private void updateMeterInfo() {
        // The panel is always visible here. Missing values show the not-available text instead of
        // hiding it.
        informationContainer.setVisibility(View.VISIBLE);

        serialNumberView.setText(getSerialNumber() != null ? getSerialNumber() : getString(R.string.not_available));
        addressView.setText(getAddress() != null ? getAddress() : getString(R.string.not_available));
    }

    /**
     * Go one wizard step back, depending on the fragment currently shown.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment currentFragment = fragmentManager.findFragmentById(R.id.fragment_container_id);
        // The check step and the configuration list both lead back to meter selection.
        if (currentFragment instanceof CheckAmiStateFragment || currentFragment instanceof ConfigurationSelectFragment) {
            UiUtils.replaceFragmentSlideLeft(fragmentManager, R.id.fragment_container_id,
                SelectMeterFragment.newInstance(false, null, true));

        } else if (currentFragment instanceof ConfirmConfigurationFragment) {

            if (preparedForRemoval) {
                UiUtils.replaceFragmentSlideLeft(fragmentManager, R.id.fragment_container_id,
                    ConfigurationSelectFragment.newInstance(commandOptions, configurationModel));
            } else {

                UiUtils.replaceFragmentSlideLeft(fragmentManager, R.id.fragment_container_id,
                    SelectMeterFragment.newInstance(false, null, true));
            }

        } else if (currentFragment instanceof AmrUploadFragment) {

            String title = getString(R.string.are_you_sure_you_want_to_prepare_meter_for_removal);
            // A message is built only when a configuration was selected. The AMR path has none.
            String message = preparedForRemoval ? String.format(getString(R.string.configuration_confirmation), getConfigurationId()) : "";
            String notice = "";

            UiUtils.replaceFragmentSlideLeft(fragmentManager, R.id.fragment_container_id,
                ConfirmConfigurationFragment.newInstance(title, message, notice, isBatteryWarrantyLost()));

        } else {
            super.onBackPressed();
        }
    }

    /**
     * Treat the action bar's Up/Home button as back.
     *
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to proceed, true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when user has accepted all settings. The upload step is then shown.
     */
    @Override
    public void onAcceptClicked() {
        UiUtils.replaceFragmentSlideRight(getSupportFragmentManager(), R.id.fragment_container_id,
                AmrUploadFragment.newInstance(preparedForRemoval, configurationModel));
    }

    /**
     * We have selected command options, so present these command options together with settings
     * retrieved from meter and let user confirm them.
     *
     * @param configuration the selected configuration
     */
    @Override
    public void onConfigurationSelected(ParcelableSettings configuration) {
        // Save model so it can be passed around
        configurationModel = configuration;

        String title = getString(R.string.are_you_sure_you_want_to_prepare_meter_for_removal);
        String message = String.format(getString(R.string.configuration_confirmation), getConfigurationId());
        String notice = "";

        UiUtils.replaceFragmentSlideRight(getSupportFragmentManager(), R.id.fragment_container_id,
                ConfirmConfigurationFragment.newInstance(title, message, notice, isBatteryWarrantyLost()));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("state_prepared_for_removal", preparedForRemoval);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The connection is reset only when the activity is finishing, so it survives recreation
        // such as rotation.
        if(isFinishing()) {
            kmpConnection.reset();
        }
    }
}
