/*
 * Holds the state that the configuration screens of an installation flow share: a
 * ParcelableSettings model, which subclasses read and write through renamed accessors, and the
 * list of order command options allowed for the chosen meters. onCreate injects the database, then
 * restores both values from the saved state or starts them empty. onSaveInstanceState writes them
 * back under the same two keys. Subclasses call loadOptionsForFilter or loadOptionsForFilters,
 * which replace the option list with a database query and show a warning dialog when the result is
 * empty.
 */
package com.selvomex.readyapp.ui.installation;

import android.os.Bundle;

import javax.inject.Inject;

import app.util.AppLog;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.ami.ParcelableSettings;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.OrderCommandOption;
import com.selvomex.readyapp.ui.BaseActivity;
import com.selvomex.readyapp.util.CommandOptionFilter;
import com.selvomex.readyapp.utils.ui.AlertDialogs;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class BaseConfigurationActivity extends BaseActivity {

    /**
     * Filled by injection in onCreate, or directly by ConfigurationActivityInjector, and read only
     * by loadCommandOptions.
     */
    @Inject
    PersistenceManager database;

    /**
     * Null until onCreate runs, so every accessor below throws a NullPointerException if it is
     * called before then.
     */
    public ParcelableSettings configurationModel;

    /**
     * Replaced, not appended to, on each load, so it only ever holds the options from the latest
     * query.
     */
    protected ArrayList<OrderCommandOption> commandOptions;

    /**
     * The getters and setters map onto ParcelableSettings fields with other names: command option id
     * is priority, configuration id is label, address is note, downlink frequency is maxValue,
     * frequency licence id is index, serial number is unit, frequency label is description,
     * frequency is minValue, battery warranty lost is active.
     */
    public int getCommandOptionId() { return configurationModel.priority; }
    public String getConfigurationId() {
        return configurationModel.label;
    }
    public String getAddress() {
        return configurationModel.note;
    }
    public double getDownlinkFrequency() { return configurationModel.maxValue; }
    public int getFrequencyLicenseId() {
        return configurationModel.index;
    }
    public String getSerialNumber() {
        return configurationModel.unit;
    }
    public String getFrequencyLabel() {
        return configurationModel.description;
    }
    public double getFrequency() { return configurationModel.minValue; }
    public boolean isBatteryWarrantyLost() { return configurationModel.active; }

    public void setAddress(String address) { configurationModel.note = address; }
    public void setSerialNumber(String serialNumber) {
        configurationModel.unit = serialNumber;
    }

    /**
     * Injection runs before super.onCreate, so the database field is already set by the time
     * anything in this method or later needs it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ((App) getApplicationContext()).getAppDatabase().inject(this);

        super.onCreate(savedInstanceState);

        // The keys must match those written in onSaveInstanceState. The cast of the serializable
        // list is unchecked.
        if (savedInstanceState != null) {
            configurationModel = savedInstanceState.getParcelable("CONFIGURATION_MODEL");
            commandOptions = (ArrayList<OrderCommandOption>) savedInstanceState.getSerializable("ORDER_COMMAND_OPTIONS");
        } else {
            configurationModel = new ParcelableSettings();
            commandOptions = new ArrayList<>();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putParcelable("CONFIGURATION_MODEL", configurationModel);
        savedInstanceState.putSerializable("ORDER_COMMAND_OPTIONS", commandOptions);
    }

    protected boolean loadOptionsForFilter(List<String> meterTypeIds, CachedMeter meter) {
        // Arrays.asList wraps the one meter in a fixed-size, one-element list, and the true flag
        // picks the single-meter wording for the empty-result warning.
        return loadCommandOptions(meterTypeIds, Arrays.asList(meter), true);
    }

    protected boolean loadOptionsForFilters(List<String> meterTypeIds, List<CachedMeter> amrMeters) {
        return loadCommandOptions(meterTypeIds, amrMeters, false);
    }

    private boolean loadCommandOptions(List<String> meterTypeIds, List<CachedMeter> amrMeters, boolean isSingleDeviceInstall) {
        // Reset first, so a failed query never leaves the previous options in place; the
        // empty-list check below then reports the failure.
        commandOptions = new ArrayList<>();
        try {

            commandOptions = CommandOptionFilter.getOptionsForMeters(database, amrMeters, meterTypeIds);
        } catch (SQLException | IllegalArgumentException ex) {
            // Only SQLException and IllegalArgumentException are caught here; any other exception
            // propagates to the caller.
            AppLog.logTrace("AmiAmrConfigurationActivity", "Could not retrieve Order command options");
        }

        // The null check also covers the filter returning null. For example, if the query throws,
        // commandOptions is still the empty list from the reset, its size is 0, the warning
        // appears, and the caller gets false.
        if (commandOptions == null || commandOptions.size() <= 0) {
            AlertDialogs.showMessage(this, R.string.warning,
                    isSingleDeviceInstall ? R.string.no_configurations_found_for_meter :
                            R.string.no_configurations_found_for_groups);
            return false;
        }

        return true;
    }
}
