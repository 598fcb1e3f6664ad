/*
 * Walks the user from choosing one meter or a group, through picking limit configurations, to
 * creating an order and opening it. Fragments in one container report back through four listener
 * interfaces. The chooser leads to the meter list or the group list, either list loads the
 * matching command options and moves on to the selection fragment, and that fragment's choice
 * starts a background task that builds the order. The activity holds the chosen meter ids, the
 * loaded options and the group/single flag, and saves all three across recreation.
 */
package com.selvomex.readyapp.ui.datapackageconfiguration;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.OrderCommandOption;
import com.selvomex.readyapp.order.OrderUtils;
import com.selvomex.readyapp.ui.BaseActivity;
import com.selvomex.readyapp.ui.MeterListFragment;
import com.selvomex.readyapp.ui.SelectGroupFragment;
import com.selvomex.readyapp.ui.SelectMeterOrGroupFragment;
import com.selvomex.readyapp.ui.order.OrderBulkActivity;
import com.selvomex.readyapp.util.AndroidUtils;
import com.selvomex.readyapp.util.CommandOptionFilter;
import com.selvomex.readyapp.util.UiUtils;
import com.selvomex.readyapp.utils.ui.AlertDialogs;

import app.util.AppLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataConfigurationActivity extends BaseActivity implements SelectMeterOrGroupFragment.SelectMeterOrGroupListener,
        DataConfigurationSelectionFragment.DataConfigurationSelectionListener, MeterListFragment.MeterListListener,
        SelectGroupFragment.DataConfigurationSelectGroupListener {

    private TextView meterSerialNumberView;
    private TextView meterAddressView;
    private LinearLayout meterInformationContainer;



    /**
     * Package-private so DataConfigurationActivityInjector can assign it. onCreate requests
     * injection before any code in this class reads either field.
     */
    PersistenceManager database;
    MeterRepository repository;

    /**
     * Ids of the selected meters
     */
    private ArrayList<Integer> meterIds;
    /**
     * Replaced wholesale by each loadCommandOptions call and handed to the selection fragment as
     * its arguments.
     */
    private ArrayList<OrderCommandOption> orderCommandOptions;
    /**
     * Lets back navigation from the selection screen return to the group list or to the meter
     * list, whichever the user came from.
     */
    private boolean isGroupMode = false;

    /**
     * Only single-meter paths call this. onBackPressed and onCreate hide the header again.
     */
    private void showMeterInfo(String serialNumber, String address) {
        meterSerialNumberView.setText(serialNumber);
        meterAddressView.setText(address);
        meterInformationContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onGroupSelected() {
        isGroupMode = true;
        UiUtils.replaceFragmentSlideRight(getSupportFragmentManager(), R.id.fragment_container,
                SelectGroupFragment.newInstance(R.drawable.ic_btn_next, getString(R.string.next)));
    }

    @Override
    public void onSingleMeterSelected() {
        isGroupMode = false;
        UiUtils.replaceFragmentSlideRight(getSupportFragmentManager(), R.id.fragment_container,
                MeterListFragment.newInstanceWithStock(true));
    }

    @Override
    public void onGroupsSelected(List<CachedMeter> meters) {
        // The ids are replaced only when options were found, so a group with no matching options
        // leaves the current screen and selection as they were. Every meter in the group
        // contributes its id, and no meter header is shown for groups.
        if (loadCommandOptions(meters, false)) {
            meterIds.clear();
            for (CachedMeter meter : meters) meterIds.add(meter.meterId);
            UiUtils.replaceFragmentSlideRight(getSupportFragmentManager(), R.id.fragment_container,
                    DataConfigurationSelectionFragment.newInstance(orderCommandOptions));
        }
    }

    @Override
    public void onCountChanged(int size) {
        // Unused
    }

    @Override
    public void onMeterSelected(String serialNumber) {
        // The single-meter flag passed below picks the per-meter warning text when no options
        // match.
        final CachedMeter meter = repository.getMeterBySerialNumber(serialNumber);
        if (loadCommandOptions(Arrays.asList(meter), true)) {
            meterIds.clear();
            meterIds.add(meter.meterId);
            showMeterInfo(meter.serialNumber, meter.address);
            UiUtils.replaceFragmentSlideRight(getSupportFragmentManager(), R.id.fragment_container,
                    DataConfigurationSelectionFragment.newInstance(orderCommandOptions));
        }
    }

    @Override
    public void onBackPressed() {
        // Steps back one screen at a time. The meter or group list returns to the chooser, and the
        // selection screen returns to whichever list isGroupMode names. Any other screen, such as
        // the chooser itself, falls through to the default back handling.
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragment_container);
        if (fragment instanceof MeterListFragment || fragment instanceof SelectGroupFragment) {
            // Leaving a list clears the selection and hides the header, since no meter is chosen
            // any more.
            meterIds.clear();
            meterInformationContainer.setVisibility(View.GONE);
            UiUtils.replaceFragmentSlideLeft(fm, R.id.fragment_container,
                    SelectMeterOrGroupFragment.newInstance());
        } else if (fragment instanceof DataConfigurationSelectionFragment) {
            meterIds.clear();
            meterInformationContainer.setVisibility(View.GONE);
            UiUtils.replaceFragmentSlideLeft(fm, R.id.fragment_container,
                    isGroupMode ? SelectGroupFragment.newInstance(R.drawable.ic_btn_next, getString(R.string.next))
                    : MeterListFragment.newInstanceWithStock(true));
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ((App) getApplicationContext()).getAppDatabase().inject(this);
        // The injection call above runs before super.onCreate, which restores saved fragments, so
        // the injected fields are set when those fragments attach.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_configuration);
        FragmentManager fm = getSupportFragmentManager();
        // The chooser is added only on a first start. After recreation the container already holds
        // the restored fragment.
        if (fm.findFragmentById(R.id.fragment_container) == null) {
            UiUtils.replaceFragment(fm, R.id.fragment_container, SelectMeterOrGroupFragment.newInstance());
        }
        meterSerialNumberView = (TextView) findViewById(R.id.meter_serial_number);
        meterAddressView = (TextView) findViewById(R.id.meter_address);
        meterInformationContainer = (LinearLayout) findViewById(R.id.meter_information_container);

        // These keys must match the ones written in onSaveInstanceState. A missing list comes back
        // as null, which the check below tolerates.
        if (savedInstanceState != null) {
            meterIds = savedInstanceState.getIntegerArrayList("METER_IDS");
            orderCommandOptions = (ArrayList<OrderCommandOption>) savedInstanceState.getSerializable("ORDER_COMMAND_OPTIONS");
            isGroupMode = savedInstanceState.getBoolean("IS_GROUP_MODE", false);
        } else {
            meterIds = new ArrayList<>();
            orderCommandOptions = new ArrayList<>();
        }

        // Exactly one id restores the header, for example after rotating on the selection screen
        // in single-meter mode. A group holding one meter also yields one id and shows the header.
        // Zero or several ids hide it.
        if (meterIds != null && meterIds.size() == 1) {
            CachedMeter meter = repository.getMeterById(meterIds.get(0));
            showMeterInfo(meter.serialNumber, meter.address);
            meterInformationContainer.setVisibility(View.VISIBLE);
        } else {
            meterInformationContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button goes through onBackPressed, so it follows the same
        // one-screen-back steps.
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntegerArrayList("METER_IDS", meterIds);
        outState.putSerializable("ORDER_COMMAND_OPTIONS", orderCommandOptions);
        outState.putBoolean("IS_GROUP_MODE", isGroupMode);
    }

    /**
     * Load and filter command options by limit command type and given metertype
     * @param meters Meters to find options for
     * @param forSingleMeter is current filter for a single meter?
     * @return true if any command options were found
     */
    private boolean loadCommandOptions(List<CachedMeter> meters, boolean forSingleMeter) {
        // Reset first, so that a SQLException leaves an empty list. The warning below then fires
        // instead of stale options from an earlier meter being shown.
        orderCommandOptions = new ArrayList<>();
        try {
            orderCommandOptions = CommandOptionFilter.getOptionsForMeters(database, meters,
                    OrderUtils.getLimitCommandTypes());
        } catch (SQLException e) {
            AppLog.logTrace("DataConfigurationActivity", "Could not retrieve Order command options");
        }
        // Null and empty both count as no options. The dialog names either the meter or the
        // groups, and returning false keeps the caller on its current screen.
        if (orderCommandOptions == null || orderCommandOptions.size() <= 0) {
            AlertDialogs.showMessage(this, R.string.warning,
                (forSingleMeter
                    ? R.string.no_configurations_found_for_meter
                    : R.string.no_configurations_found_for_groups
                )
            );
            return false;
        }
        return true;
    }

    @Override
    public void onConfigurationsSelected(List<OrderCommandOption> orderCommandOptions) {
        // The fragment's picks go to the task, not this activity's loaded list. The handler only
        // logs, so the user sees nothing if the task fails to start.
        try {
            CreateOrderTask createOrderTask = new CreateOrderTask();
            createOrderTask.orderCommandOptions = orderCommandOptions;
            createOrderTask.execute();
        } catch (Exception e) {
            AppLog.logError("DataConfigurationActivity", "Error ", e);
        }
    }


    /**
     * Builds the order off the main thread from the activity's meterIds and the picked options,
     * with a non-cancelable progress dialog showing meanwhile.
     */
    private class CreateOrderTask extends AsyncTask<Void, Void, Integer> {
        private ProgressDialog progressDialog;

        private List<OrderCommandOption> orderCommandOptions;

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                AppLog.logInfo("DataConfigurationActivity", "Creating order");

                return OrderUtils.createOrder(database, meterIds, orderCommandOptions).getId();
            } catch (Exception e) {
                AppLog.logError("DataConfigurationActivity", "Could not create order", e);
                // -1 marks failure. onPostExecute then shows an error and stays on this screen
                // instead of opening the order.
                return -1;
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(DataConfigurationActivity.this);
            progressDialog.setTitle(getString(R.string.please_wait));
            progressDialog.setMessage(getString(R.string.loading_order));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Integer orderId) {
            AndroidUtils.dismissDialog(progressDialog);
            // A null result is handled the same way as the -1 failure marker.
            if (orderId == null || orderId == -1) {
                Toast.makeText(DataConfigurationActivity.this, R.string.error, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(getApplicationContext(), OrderBulkActivity.class);
            intent.putExtra("EXTRA_ORDER_ID", orderId);
            // finish removes this screen, so going back from the opened order does not return
            // here.
            startActivity(intent);
            finish();
        }
    }
}
