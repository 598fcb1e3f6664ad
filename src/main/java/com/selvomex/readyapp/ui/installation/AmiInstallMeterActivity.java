package com.selvomex.readyapp.ui.installation;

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
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.ui.SelectMeterFragment;
import com.selvomex.readyapp.util.UiUtils;
import com.selvomex.readyapp.analytics.AnalyticsManager;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.cache.MeterRepository;

import java.util.HashMap;

import javax.inject.Inject;

/**
 * Guide user through process of configuring AMI meter.
 */
public class AmiInstallMeterActivity extends BaseConfigurationActivity implements SelectMeterFragment.OnSelectMeterListener,
        RadioActionFragment.OnRadioActionListener,
        AmiEnableRadioFragment.OnInstallMeterEnableRadioListener,
        ConfigurationSelectFragment.OnConfigurationSelectedListener, ConfirmConfigurationFragment.ConfirmConfigurationListener,
        AmiAmrUploadFragment.OnInstallMeterUploadListener {

    @Inject
    MeterRepository meterStore;
    @Inject
    AnalyticsManager analyticsTracker;
    @Inject
    PersistenceManager databaseHelper;

    private TextView addressView;
    private TextView serialNumberView;
    private LinearLayout informationContainer;

    /**
     * Go one wizard step back, depending on the fragment currently shown.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Back is mapped by the step currently shown, not by the back stack. Each branch rebuilds
        // the previous step with newInstance.
        Fragment currentFragment = fragmentManager.findFragmentById(R.id.fragment_container_id);
        if (currentFragment instanceof RadioActionFragment) {
            UiUtils.replaceFragmentSlideLeft(fragmentManager, R.id.fragment_container_id,
                    SelectMeterFragment.newInstance(false, null, true));

        } else if (currentFragment instanceof AmiSelectConfigurationFragment || currentFragment instanceof AmiEnableRadioFragment) {
            // Both the configuration list and the enable-radio step go back to the radio step,
            // using the same message as onMeterSelected.
            UiUtils.replaceFragmentSlideLeft(fragmentManager, R.id.fragment_container_id,
                    RadioActionFragment.newInstance(getString(R.string.in_order_to_configure_the_meter_the_signal_must_be_on_if_the_meter_signal_is_already_on_you_can_skip_this_step), true));

        } else if (currentFragment instanceof ConfirmConfigurationFragment) {
            UiUtils.replaceFragmentSlideLeft(fragmentManager, R.id.fragment_container_id,
                        AmiSelectConfigurationFragment.newInstance(commandOptions, configurationModel));

        } else if (currentFragment instanceof AmiUploadFragment) {
            // This always rebuilds the frequency confirmation exactly as onConfigurationSelected
            // builds it, so going back shows the same text.
            String title = getString(R.string.are_you_sure_you_want_to_make_these_configurations);
            String message = String.format(getString(R.string.configuration_frequency_confirmation), getConfigurationId(), getFrequencyLabel(), String.valueOf((int) getFrequency()), String.valueOf((int) getDownlinkFrequency()));
            String notice = getString(R.string.selected_ami_radio_frequency_fcc_license_notice);
            boolean batteryWarrantyLost = isBatteryWarrantyLost();

            UiUtils.replaceFragmentSlideLeft(fragmentManager, R.id.fragment_container_id,
                ConfirmConfigurationFragment.newInstance(title, message, notice, batteryWarrantyLost));
        }
        else {
            // Every other step, including the first and the finished step, uses the default back
            // handling.
            super.onBackPressed();
        }
    }

    /**
     * Called when user has accepted all settings. The upload step is then shown.
     */
    @Override
    public void onAcceptClicked() {
        // "Wizard completed" is tracked when the upload step is shown, before any upload result
        // exists.
        UiUtils.replaceFragmentSlideRight(getSupportFragmentManager(), R.id.fragment_container_id,
                AmiUploadFragment.newInstance(configurationModel));

        trackEvent("Wizard completed");
    }

    /**
     * User has gone back from the confirmation to the list of configurations.
     */
    @Override
    public void onPreviousClicked() {
        UiUtils.replaceFragmentSlideLeft(getSupportFragmentManager(), R.id.fragment_container_id,
                AmiSelectConfigurationFragment.newInstance(commandOptions, configurationModel));
    }

    /**
     * Called when we have enabled signal. The next step is to choose configuration.
     */
    @Override
    public void onRadioEnabled() {
        UiUtils.replaceFragmentSlideRight(getSupportFragmentManager(), R.id.fragment_container_id,
                AmiSelectConfigurationFragment.newInstance(commandOptions, configurationModel));
    }

    /**
     * Called when we skip both time and enabling signal steps. The next step is to chose configuration.
     */
    @Override
    public void onSkip() {
        // Skipping marks the enable-radio step as inactive before the configuration list opens.
        setStageFlag(false);
        UiUtils.replaceFragmentSlideRight(getSupportFragmentManager(), R.id.fragment_container_id,
                AmiSelectConfigurationFragment.newInstance(commandOptions, configurationModel));
    }

    /**
     * Mark whether the 'Enable signal' step is active.
     *
     * @param enableRadio       has signal been turned on.
     */
    public void setStageFlag(boolean enableRadio) {
        // Save which steps is active
        configurationModel.visible = enableRadio;
    }

    /**
     * Called when a meter has been selected. Loads the matching command options and asks the user
     * to turn the signal on.
     */
    @Override
    public void onMeterSelected(String meterSerialNumber) {

        // Filter command options
        CachedMeter meter = meterStore.getMeterBySerialNumber(meterSerialNumber);
        // An unknown serial number is ignored and the selection step stays shown.
        if (meter != null) {
            // Filters with the AMI topics. On false the meter fields and the step stay unchanged.
            boolean amiModeSelected = loadOptionsForFilter(AmiAmrUtil.getAmiTopics(), meter);
            if (amiModeSelected) {

                // Update meter text fields like what the user has just scanned
                setSerialNumber(meter.serialNumber);
                // The serial number and the address are kept in the configuration model.
                // Each setter refreshes the info panel.
                setAddress(meter.address);

                // The back handler repeats this message for the same step, so both must stay
                // alike.
                String message = getString(R.string.in_order_to_configure_the_meter_the_signal_must_be_on_if_the_meter_signal_is_already_on_you_can_skip_this_step);
                UiUtils.replaceFragmentSlideRight(getSupportFragmentManager(), R.id.fragment_container_id,
                        RadioActionFragment.newInstance(message, true));
            }
        }
    }

    /**
     * Called when the upload step has finished. The final step of the wizard is then shown.
     */
    @Override
    public void onUploadFinished() {
        UiUtils.replaceFragmentSlideRight(getSupportFragmentManager(), R.id.fragment_container_id,
            MeterInstallFinishedFragment.newInstance(configurationModel));
    }

    /**
     * Update the meter address and refresh the shown meter info.
     *
     * @param address meter address
     */
    @Override
    public void setAddress(String address) {
        // super runs first so updateMeterInfo reads the new value.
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
        String serialNumber = getSerialNumber();
        String address = getAddress();

        // The panel appears once either value is known, with a missing one shown as not available.
        // When both are null, the panel's visibility and text are left as they were.
        if (address != null || serialNumber != null) {
            informationContainer.setVisibility(View.VISIBLE);

            serialNumberView.setText(serialNumber != null ? serialNumber : getString(R.string.not_available));
            addressView.setText(address != null ? address : getString(R.string.not_available));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ((App) getApplicationContext()).getAppDatabase().inject(this);
        // Injection runs before super.onCreate here, so the injected fields already exist during
        // the base class setup.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_install_meter);

        serialNumberView = (TextView) findViewById(R.id.meter_serial_number);
        addressView = (TextView) findViewById(R.id.meter_address);
        informationContainer = (LinearLayout) findViewById(R.id.meter_information_container);
        // Hidden until a meter is known. The updateMeterInfo call at the end shows it again if
        // values are already set.
        informationContainer.setVisibility(View.GONE);

        // The start event and first step happen only on first creation. After recreation the
        // fragment manager restores the current step.
        if (savedInstanceState == null) {
            // Trigger wizard by selecting a valid meter
            trackEvent("Wizard started");
            UiUtils.replaceFragment(getSupportFragmentManager(), R.id.fragment_container_id, SelectMeterFragment.newInstance(false, null, true));
        }

        updateMeterInfo();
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
                // Up follows the same per-step mapping as back.
                onBackPressed();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Mark the signal step as active and show the enable radio step.
     */
    @Override
    public void onEnableRadio() {
        // Marks the enable-radio step active before showing it, the opposite of onSkip.
        setStageFlag(true);
        UiUtils.replaceFragmentSlideRight(getSupportFragmentManager(), R.id.fragment_container_id,
                AmiEnableRadioFragment.newInstance(getSerialNumber()));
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

        String title = getString(R.string.are_you_sure_you_want_to_make_these_configurations);
        // The frequency message is always used here, with both frequencies truncated to
        // int, for example 433.92 becomes "433".
        String message = String.format(getString(R.string.configuration_frequency_confirmation), getConfigurationId(), getFrequencyLabel(), String.valueOf((int) getFrequency()), String.valueOf((int) getDownlinkFrequency()));
        String notice = getString(R.string.selected_ami_radio_frequency_fcc_license_notice);
        boolean batteryWarrantyLost = isBatteryWarrantyLost();

        UiUtils.replaceFragmentSlideRight(getSupportFragmentManager(), R.id.fragment_container_id,
            ConfirmConfigurationFragment.newInstance(title, message, notice, batteryWarrantyLost));
    }

    /**
     * The event name and the map key are the same string, and the label is the value, for example
     * "Wizard started".
     */
    private void trackEvent(String label) {
        HashMap<String, String> value = new HashMap<>();
        value.put("Install AMI event", label);
        analyticsTracker.logEvent("Install AMI event", value);
    }
}
