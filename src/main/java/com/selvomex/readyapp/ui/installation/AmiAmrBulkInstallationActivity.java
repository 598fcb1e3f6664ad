package com.selvomex.readyapp.ui.installation;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.ami.AmiAmrUtil;
import com.selvomex.readyapp.ami.ParcelableSettings;
import com.selvomex.readyapp.db.model.FrequencyLicense;
import com.selvomex.readyapp.db.model.OrderCommandOption;
import com.selvomex.readyapp.order.OrderUtils;
import com.selvomex.readyapp.ui.MeterListFragment;
import com.selvomex.readyapp.ui.SelectGroupFragment;
import com.selvomex.readyapp.ui.SelectMeterOrGroupFragment;
import com.selvomex.readyapp.ui.order.OrderBulkActivity;
import com.selvomex.readyapp.util.AndroidUtils;
import com.selvomex.readyapp.util.UiUtils;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.cache.MeterRepository;

import app.util.AppLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

/**
 * Wizard used to bulk-reconfigure one or more AMI/AMR meters.
 *
 * The meters are chosen either as a group or by entering a single meter serial number,
 * which is then passed to {@link #onMeterSelected(String serialNumber)}.
 *
 * The final step creates a bulk order which is then shown in {@link OrderBulkActivity}.
 */
public class AmiAmrBulkInstallationActivity extends BaseConfigurationActivity implements
        ConfigurationSelectFragment.OnConfigurationSelectedListener, SelectMeterOrGroupFragment.SelectMeterOrGroupListener,
        MeterListFragment.MeterListListener, SelectGroupFragment.SelectGroupListener,
        ConfirmConfigurationFragment.ConfirmConfigurationListener {

    // Debug tag
    private static final String TAG = "AmiAmrBulkInstallationActivity";

    /**
     * Bundle key for the selected meter ids. onSaveInstanceState writes it and onCreate reads it
     * back, so both must use this constant.
     */
    private static final String EXTRA_METER_IDS = "METER_IDS";

    @Inject
    MeterRepository meterStore;

    /**
     * Ids of the meters the order is created for. setMeterIds replaces the contents on each
     * selection. The list starts empty on first creation and holds the saved ids after recreation.
     */
    private ArrayList<Integer> meterIds;

    private TextView addressView;
    private TextView serialNumberView;
    private LinearLayout informationContainer;

    /**
     * Entry point for wizard when a single meter serial number is entered
     *
     * @param meterSerialNumber serial number of the selected meter
     */
    @Override
    public void onMeterSelected(String meterSerialNumber) {

        // Only one meter is selected this way
        CachedMeter meter = meterStore.getMeterBySerialNumber(meterSerialNumber);

        // The wizard moves on only when options load. On false the ids, the meter info and the
        // shown step all stay unchanged.
        if(loadOptionsForFilter(AmiAmrUtil.getAllValidateTopics(), meter)) {

            // Set meter id because the final step will need all these ids
            setMeterIds(Arrays.asList(meter));

            // Only the single-meter path shows meter info. A group selection leaves the panel as
            // it was.
            showMeterInfo(meter.serialNumber, meter.address);

            UiUtils.replaceFragmentSlideRight(getSupportFragmentManager(), R.id.fragment_container,
                    SelectAmiConfigurationFragment.newInstance(commandOptions, configurationModel));
        }
    }

    /**
     * Show basic meter info (serial number + meter address)
     */
    private void showMeterInfo(String serialNumber, String address) {
        serialNumberView.setText(serialNumber);
        addressView.setText(address);
        informationContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Called when the user chose to select a group of meters
     */
    @Override
    public void onGroupSelected() {
        UiUtils.replaceFragmentSlideRight(getSupportFragmentManager(), R.id.fragment_container,
                SelectGroupFragment.newInstance(R.drawable.ic_btn_next, getString(R.string.next)));
    }

    /**
     * Called when the user chose to select meters from the meter list
     */
    @Override
    public void onSingleMeterSelected() {
        UiUtils.replaceFragmentSlideRight(getSupportFragmentManager(), R.id.fragment_container,
                MeterListFragment.newInstanceWithStock(true));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ami_bulk_installation);
        ((App) getApplicationContext()).getAppDatabase().inject(this);

        // Set default fragment only when activity is first created
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            // On recreation the fragment manager restores the current step itself. Replacing it
            // here would restart the wizard.
            UiUtils.replaceFragment(getSupportFragmentManager(), R.id.fragment_container, SelectMeterOrGroupFragment.newInstance());
        }

        // These views must be found before showMeterInfo runs further down.
        serialNumberView = (TextView) findViewById(R.id.meter_serial_number);
        addressView = (TextView) findViewById(R.id.meter_address);
        informationContainer = (LinearLayout) findViewById(R.id.meter_information_container);

        // getIntegerArrayList returns null when the key is missing, which is why the size check
        // below also tests for null. commandOptions is only initialised on first creation.
        if(savedInstanceState != null) {
            meterIds = savedInstanceState.getIntegerArrayList(EXTRA_METER_IDS);
        } else {
            meterIds = new ArrayList<>();
            commandOptions = new ArrayList<>();
        }

        // Show meter info if we only selected one meter
        if (meterIds != null && meterIds.size() == 1) {
            CachedMeter meter = meterStore.getMeterById(meterIds.get(0));
            showMeterInfo(meter.serialNumber, meter.address);
            informationContainer.setVisibility(View.VISIBLE);
        } else {
            informationContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the ids so the single-meter info and the final order survive recreation.
        outState.putIntegerArrayList(EXTRA_METER_IDS, meterIds);
    }

    /**
     * Creates the bulk order, which is then shown in {@link OrderBulkActivity}.
     */
    @Override
    public void onAcceptClicked() {
        // Get selected command options from database
        OrderCommandOption orderCommandOption = null;
        try {
            // The value of getCommandOptionId() is used as the row id. queryForFirst gives null when no
            // row matches.
            orderCommandOption = database.getTypedDao(OrderCommandOption.class)
                    .queryForFirst(database.getQueryBuilder(OrderCommandOption.class).where().eq("_id", getCommandOptionId()).prepare());

        }catch(SQLException e) {
            // The error is only logged. orderCommandOption stays null, and the check below ends
            // the step without an order.
            AppLog.logError(TAG, "Could not get selected configuration", e);
        }

        if(orderCommandOption == null) {
            return;
        }

        // This local list shadows the field. The configuration command comes first and the
        // frequency command is added after it.
        List<OrderCommandOption> commandOptions = new ArrayList<>();
        commandOptions.add(orderCommandOption);

        // AMI topics also need a frequency command with the frequency license
        if(AmiAmrUtil.isAmiTopic(orderCommandOption.topic)) {

            try {
                FrequencyLicense frequencyLicense = database.getTypedDao(FrequencyLicense.class).queryForId(getFrequencyLicenseId());

                // A missing license ends the whole step, so an AMI topic never produces an order
                // without its frequency command.
                if (frequencyLicense == null) {
                    AppLog.logVerbose(TAG, "No FrequencyLicense found with id: " + getFrequencyLicenseId());
                    return;
                }
                // The license version is passed as its decimal text, for example 3 becomes "3".
                String version = String.valueOf(frequencyLicense.licenseVersion);
                // The payload comes from the same option's commandArgs and commandType.
                OrderCommandOption amiFrequencyCommandOption =
                        AmiAmrUtil.buildSetAmiFrequencyCommand(getFrequencyLabel(),
                        version, frequencyLicense.license,
                                AmiAmrUtil.parseCommandPayload(orderCommandOption.commandArgs, orderCommandOption.commandType));

                commandOptions.add(amiFrequencyCommandOption);

            } catch (SQLException e) {
                AppLog.logError(TAG, "Unable to find FrequencyLicense with id: " + getFrequencyLicenseId(), e);
                return;
            }
        }

        // Create the order in a separate async task for other thread than the main thread
        new CreateOrderTask(commandOptions, meterIds).execute();
    }

    /**
     * We have chosen a group or a meter, now we save the ids.
     */
    private void setMeterIds(List<CachedMeter> defaultMeters) {
        // Clearing makes a new selection replace earlier ones. Choosing a group after a single
        // meter leaves only the group's ids.
        meterIds.clear();

        for(CachedMeter cachedMeter : defaultMeters) {
            meterIds.add(cachedMeter.meterId);
        }
    }

    /**
     * Count changes from the meter list are not used in this wizard.
     */
    @Override
    public void onCountChanged(int count) {}

    @Override
    public void onGroupsSelected(List<CachedMeter> defaultMeters) {
        // This is the same gate as the single-meter path. On false meterIds keeps its previous
        // ids.
        if(loadOptionsForFilters(AmiAmrUtil.getAllValidateTopics(), defaultMeters)) {

            // Set meter id because the final step will need all these ids
            setMeterIds(defaultMeters);

            UiUtils.replaceFragmentSlideRight(getSupportFragmentManager(), R.id.fragment_container,
                SelectAmiConfigurationFragment.newInstance(commandOptions, configurationModel));
        };
    }

    @Override
    public void onConfigurationSelected(ParcelableSettings configuration) {
        // Empty defaults give the confirmation step non-null text for configurations without a
        // frequency.
        String title = "";
        String message = "";
        String notice = "";

        // Stored first so the confirmation and onPreviousClicked both pass on this configuration.
        this.configurationModel = configuration;

        // When a frequency label exists, both frequencies are cast to int, which
        // truncates. For example 915.7 becomes "915" and 2.9 becomes "2".
        if (getFrequencyLabel() != null) {
            title = getString(R.string.are_you_sure_you_want_to_make_these_configurations);
            message = String.format(getString(R.string.configuration_frequency_confirmation),
                    getConfigurationId(), getFrequencyLabel(),
                    String.valueOf((int) getFrequency()),
                    String.valueOf((int) getDownlinkFrequency()));

            notice = getString(R.string.selected_ami_radio_frequency_fcc_license_notice);
        } else {
            title = getString(R.string.are_you_sure_you_want_to_make_these_configurations);
            message = String.format(getString(R.string.configuration_confirmation),
                    getConfigurationId());
        }

        // isBatteryWarrantyLost is passed separately from whether a frequency label exists.
        UiUtils.replaceFragmentSlideRight(getSupportFragmentManager(), R.id.fragment_container,
            ConfirmConfigurationFragment.newInstance(title, message, notice, isBatteryWarrantyLost()));
    }

    /**
     * User has gone back from the confirmation to the list of configurations
     */
    @Override
    public void onPreviousClicked() {
        UiUtils.replaceFragmentSlideLeft(getSupportFragmentManager(), R.id.fragment_container,
                SelectAmiConfigurationFragment.newInstance(commandOptions, configurationModel));
    }

    /**
     * Async task to create the bulk order
     */
    private class CreateOrderTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Created and shown on the UI thread in onPreExecute, and dismissed in onPostExecute.
         */
        private ProgressDialog progressDialog;

        /**
         * The task keeps the activity's own meterIds list, not a copy.
         */
        List<OrderCommandOption> commandOptions;
        List<Integer> meterIds;

        CreateOrderTask(List<OrderCommandOption> commandOptions, List<Integer> meterIds) {
            this.commandOptions = commandOptions;
            this.meterIds = meterIds;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                AppLog.logInfo(TAG, "Creating order, #meters: " + meterIds.size() + " #commandOptions: " + commandOptions.size());
                // Any exception is caught, not only SQLException, and -1 is returned in place of
                // an order id.
                return OrderUtils.createOrder(database, meterIds, commandOptions).getId();
            } catch (Exception e) {
                AppLog.logError(TAG, "Could not create order", e);
                return -1;
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(AmiAmrBulkInstallationActivity.this);
            progressDialog.setTitle(getString(R.string.please_wait));
            progressDialog.setMessage(getString(R.string.loading_order));
            // Not cancelable, so the user cannot leave while the order is written.
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Integer orderId) {
            AndroidUtils.dismissDialog(progressDialog);
            if (orderId == null || orderId == -1) {
                Toast.makeText(AmiAmrBulkInstallationActivity.this, R.string.error, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(getApplicationContext(), OrderBulkActivity.class);
            // The key is a literal, so the receiving activity must read the same string. A failed
            // order (-1) stays on this screen with an error.
            intent.putExtra("EXTRA_ORDER_ID", orderId);
            startActivity(intent);
            // Finishing means back from the order view does not return to this wizard.
            finish();
        }
    }
}
