/*
 * Shows one meter, looked up by the serial number in the "meter_id" extra, across up to four tabs:
 * orders, readings, info codes, and meter and customer details. onCreate resolves the meter from
 * MeterRepository and stores it in the static cachedMeter field, which the static nested fragments
 * read directly because they hold no meter of their own. When an "order_id" extra is present, a
 * loader counts that order's errors and the pager is built only after the loader finishes, with
 * the orders tab shown only if the count is above zero. The toolbar menu opens the reading,
 * logger, exchange and valve activities. onResume recomputes the visibility of two menu items on a
 * background task and re-runs refresh() on every live fragment that implements Refreshable.
 */
package com.selvomex.readyapp.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.analytics.AnalyticsManager;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.db.MtuDataHelper;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.UnitPreferences;
import com.selvomex.readyapp.db.model.Customer;
import com.selvomex.readyapp.db.model.MTUInfoCode;
import com.selvomex.readyapp.db.model.Meter;
import com.selvomex.readyapp.db.model.MeterOrderStatus;
import com.selvomex.readyapp.db.model.OrderExecution;
import com.selvomex.readyapp.db.model.PresentationProperty;
import com.selvomex.readyapp.db.model.RegisterValue;
import com.selvomex.readyapp.logger2.LoggerManager;
import com.selvomex.readyapp.meterexchange.MeterExchangeUtil;
import com.selvomex.readyapp.orderexecution.OrderExecutionManager;
import com.selvomex.readyapp.orderexecution.OrderExecutionUtil;
import com.selvomex.readyapp.orderexecution.OrderMeter;
import com.selvomex.readyapp.ui.dialog.DialogManager;
import com.selvomex.readyapp.ui.dialog.OkCancelDialogFragment;
import com.selvomex.readyapp.ui.meterexchange.MeterExchangeActivity;
import com.selvomex.readyapp.ui.orderloader.OrderIsFailedLoader;
import com.selvomex.readyapp.ui.valve.ValveControlActivity;
import com.selvomex.readyapp.util.AndroidUtils;
import com.selvomex.readyapp.util.DateUtils;
import com.selvomex.readyapp.util.RegisterFormatter;
import com.selvomex.readyapp.util.Refreshable;
import com.selvomex.readyapp.util.TextUtils2;
import com.selvomex.readyapp.util.UiUtils;
import com.selvomex.readyapp.valve.ValveCommand;
import com.selvomex.readyapp.valve.ValveSupport;

import app.util.AppLog;
import f.b.b.match.ObisCodes;
import app.meter.alarm.InfoCode;
import app.meter.alarm.InfoCodeDecoderFactory;
import app.meter.alarm.InfoCodeEntry;
import app.meter.alarm.InfoCodeResult;
import app.telegram.decode.DeviceType;
import app.telegram.decode.MeterModelParser;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

/**
 * Activity for showing the information about a Meter.
 */
public class MeterViewActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Long>, MeterViewCollector.ErrorFragmentListener, Toolbar.OnMenuItemClickListener {

    private static final String TAG = "MeterViewActivity";

    // Static variable caching the latest meter
    private static CachedMeter cachedMeter;
    /**
     * Loaded from the not_available string resource in onCreate before the pager exists, so rows
     * built by any fragment afterwards can use it; it is static because the nested fragments and
     * valueOrNotAvailable have no activity instance to read it from.
     */
    private static String notAvailableText;

    /**
     * Captured in updateMenu and shown or hidden later by updateMenuVisibility; it stays null if
     * onCreate returned early before the menu was inflated.
     */
    private MenuItem meterExchangeItem;
    private MenuItem manualReadingItem;

    // Member variables
    private int orderId = -1;

    /**
     * Remains null until setupPager runs, which may happen only after the order loader finishes,
     * so refreshFragments checks it before use.
     */
    private MeterViewPagerAdapter pagerAdapter;

    /**
     * Injected at the very start of onCreate; needsManualReading, isMeterExchangeAllowed and the
     * loader all query through this helper.
     */
    @Inject protected PersistenceManager databaseHelper;
    @Inject OrderExecutionManager orderManager;
    @Inject MeterRepository meterCache;

    /**
     * Info codes tab: decodes the info-code register of the meter's latest order status and the
     * latest MTU info code into label rows, and offers a button to the logger data.
     */
    public static class InfoCodesFragment extends Fragment implements Refreshable {

        /**
         * Filled by the app database component in onCreate, which runs before onCreateView, so
         * refresh() can use it when it is called from onCreateView.
         */
        @Inject PersistenceManager databaseHelper;

        ImageView infoCodeImage;
        LinearLayout infoCodesTable;
        Button seeLoggerButton;
        View mtuSection;
        LinearLayout mtuTable;

        /**
         * Binds the view fields first and calls refresh() at the end, because refresh writes into
         * those fields.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_meter_view_infocodes, container, false);

            infoCodeImage = rootView.findViewById(R.id.meter_view_incocode_image);
            infoCodesTable = rootView.findViewById(R.id.tableDataInfocodes);
            seeLoggerButton = rootView.findViewById(R.id.btn_see_logger_data_infocodes);
            seeLoggerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The logger opens on tab 0 here, while the readings tab opens it on tab 1;
                    // the meter goes along as the serializable or parcelable "meter" extra.
                    Intent loggerIntent = new Intent(getActivity().getBaseContext(), LoggerActivity.class);
                    loggerIntent.putExtra("meter", cachedMeter);
                    loggerIntent.putExtra("tab_index", 0);
                    startActivity(loggerIntent);
                }
            });

            // MTU info code views
            mtuSection = rootView.findViewById(R.id.mtu_info_code_section);
            mtuTable = rootView.findViewById(R.id.tableDataMtuInfoCodes);

            // Fills the tables immediately, so the first display does not wait for the activity's
            // onResume refresh.
            refresh();

            return rootView;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ((App) requireActivity().getApplicationContext()).getAppDatabase().inject(this);
        }

        /**
         * Re-reads everything from the database on each call, so it can run both from onCreateView
         * and from the activity's refreshFragments after returning from another screen.
         */
        @Override
        public void refresh() {
            // cachedMeter is null when onCreate could not resolve the serial number; nothing is
            // drawn in that case.
            if (cachedMeter == null) {
                return;
            }

            MeterOrderStatus meterOrderStatus;
            // A database error is logged and treated like a missing status, so the table falls
            // through to the "not found" row instead of failing.
            try {
                meterOrderStatus = OrderExecutionUtil.getLatestMeterOrderStatus(databaseHelper, cachedMeter.meterId);
            } catch (SQLException e) {
                AppLog.logError("MeterViewFragment", "Error getting meter order status", e);
                meterOrderStatus = null;
            }

            // Called even when the status is null; a null register result is covered by the check
            // below.
            RegisterValue infoCodeRegister = RegisterFormatter.findFirstRegister(meterOrderStatus);

            // Clears the old rows first, so repeated refreshes replace the rows instead of
            // appending duplicates.
            infoCodesTable.removeAllViews();

            // A status without a read time counts as no reading, so the same "not found" row
            // appears as when no status or register exists.
            if (meterOrderStatus == null || meterOrderStatus.readTime == null || infoCodeRegister == null) {
                infoCodesTable.addView(UiUtils.createTableRow(getActivity(), getString(R.string.infocodes_not_found), ""));
            } else {
                addInfoCodeRows(infoCodeRegister);
            }

            MTUInfoCode mtuInfoCode;
            try {
                // The MTU code is independent of the order status above, so its section can appear
                // even when the meter's own info codes were not found.
                mtuInfoCode = MtuDataHelper.findLatestInfoCode(databaseHelper, cachedMeter);
            } catch (SQLException e) {
                AppLog.logError("InfoCodeFragment", "Error getting MTU info code", e);
                mtuInfoCode = null;
            }
            addMtuInfoCodeRows(mtuInfoCode, cachedMeter);

            // show the button if there is data in the logger
            boolean hasLoggerData = LoggerManager.hasMeterValues(cachedMeter.meterId, databaseHelper);
            // Hidden when LoggerManager reports no stored values for this meter id, so the logger
            // screen is never opened empty from here.
            seeLoggerButton.setVisibility(hasLoggerData ? View.VISIBLE : View.GONE);
        }

        /**
         * Picks a decoder from the meter model parsed from internalMeterType together with the
         * register's OBIS code. It then decodes the value as text; toPlainString avoids exponent
         * notation, so a BigDecimal of 1E+3 is passed as "1000".
         */
        private void addInfoCodeRows(@NonNull RegisterValue infoCodeRegister) {

            InfoCodeResult infoDecodingResult = InfoCodeDecoderFactory.create(
                    MeterModelParser.parseModel(cachedMeter.internalMeterType), infoCodeRegister.obisCode)
                    .decodeString(infoCodeRegister.value.toPlainString());

            // Set when at least one decoded entry is one of the five reverse or wrong-direction
            // codes; this chooses the red icon over the yellow one.
            boolean hasReverseFlowError = false;

            if (infoDecodingResult.getSingleEntries().size() > 0) {   // if we have any entries
                List<InfoCodeEntry> savedSingleInfoCodes = infoDecodingResult.getSingleEntries();
                // Scans every entry without stopping early; a single matching entry anywhere in
                // the list is enough to turn the icon red.
                for (InfoCodeEntry infoCodeEntry : savedSingleInfoCodes) {
                    if (infoCodeEntry.infoCode == InfoCode.ReverseFlow ||
                            infoCodeEntry.infoCode == InfoCode.Reverse ||
                            infoCodeEntry.infoCode == InfoCode.FlowMeterV1WrongFlowDirection ||
                            infoCodeEntry.infoCode == InfoCode.FlowMeterV2WrongFlowDirection ||
                            infoCodeEntry.infoCode == InfoCode.FlowSensorWrongFlowDirection) {
                        hasReverseFlowError = true;
                    }
                }

                // red warning image if there is any "reverse" error, else a yellow warning image
                infoCodeImage.setImageResource( hasReverseFlowError ? R.drawable.ic_infocode_red_grey : R.drawable.ic_infocode_yellow_grey );

                // The header label goes only on the first row: with three active codes, the first
                // row reads the header plus its label and the next two have an empty left column.
                String activeInfoCodesHeader = getString(R.string.active_infocodes);
                // add the description
                for (InfoCodeEntry infoCode : infoDecodingResult.getSingleEntries()) {
                    infoCodesTable.addView(UiUtils.createTableRow(getActivity(),
                            activeInfoCodesHeader,
                            RegisterFormatter.alarmLabel(infoCode.infoCode, App.getInstance())));
                    activeInfoCodesHeader = ""; // display only once
                }
            } else {
                // The register existed but decoded to no single entries; the icon stays as the
                // layout set it.
                infoCodesTable.addView(UiUtils.createTableRow(getActivity(), getString(R.string.infocodes_not_found), ""));
            }
        }

        /**
         * Fills the separate MTU section. The null check is never reached with a null meter from
         * refresh, which returns early when cachedMeter is null.
         */
        private void addMtuInfoCodeRows(MTUInfoCode mtuInfoCode, CachedMeter cachedMeter) {

            if (cachedMeter == null) {
                throw new IllegalArgumentException("Missing cachedMeter");
            }

            // With no stored MTU info code the whole section, including its header, is hidden
            // rather than showing a "not found" row.
            if (mtuInfoCode == null) {
                mtuSection.setVisibility(View.GONE);
                return;
            }

            mtuSection.setVisibility(View.VISIBLE);
            // Cleared only after the section is made visible, so a refresh that hides the section
            // leaves its old rows in place but out of sight.
            mtuTable.removeAllViews();

            // Uses the info-code OBIS code for the radio converter's meter side instead of a
            // register's own code, and decodes the raw value directly rather than its string form.
            List<InfoCodeEntry> infoCodes = InfoCodeDecoderFactory.create(
                    MeterModelParser.parseModel(cachedMeter.internalMeterType),
                    ObisCodes.InfoCodes.extract(DeviceType.RadioConverterMeterSide))
                    .decode(mtuInfoCode.value).getSingleEntries();

            // A code that decodes to no entries shows only the "not found" row, with no
            // reading-time row.
            if (infoCodes.isEmpty()) {
                mtuTable.addView(UiUtils.createTableRow(getActivity(), getString(R.string.infocodes_not_found), ""));
                return;
            }

            String readingTime = null;
            // A read time that fails to parse leaves readingTime null, so the row below shows the
            // not-available text instead of a date.
            try {
                Context ctx = getActivity().getApplicationContext();
                readingTime = com.selvomex.readyapp.util.DateFormatter.formatDateTime(ctx, DateUtils.parseDate(mtuInfoCode.readTime));
            } catch (ParseException e) {
                AppLog.logError("InfoCodeFragment", "Failed to parse date", e);
            }

            // Reading time
            mtuTable.addView(UiUtils.createTableRow(getActivity(),
                    getString(R.string.reading_time),
                    valueOrNotAvailable(readingTime)));

            // As in addInfoCodeRows, the header labels only the first code row.
            String activeInfoCodesHeader = getString(R.string.active_infocodes);
            for (InfoCodeEntry infoCode : infoCodes) {
                mtuTable.addView(UiUtils.createTableRow(getActivity(),
                        activeInfoCodesHeader,
                        RegisterFormatter.alarmLabel(infoCode.infoCode, App.getInstance())));
                activeInfoCodesHeader = ""; // display only once
            }
        }
    }

    /**
     * Meter and customer tab: shows the meter number and type, the linked customer's name and
     * number, and the address. Extra internal, gateway, pressure and coordinate rows appear when
     * AndroidUtils.hasTestData is true.
     */
    public static class CustomerFragment extends Fragment implements Refreshable {

        LinearLayout meterTable;
        LinearLayout customerTable;
        LinearLayout addressTable;
        TextView deviceTextView;
        ImageView deviceIcon;

        /**
         * Injected in onCreate, before onCreateView calls refresh.
         */
        @Inject PersistenceManager databaseHelper;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_meter_view_customer, container, false);
            meterTable = rootView.findViewById(R.id.tableDataMeter);
            customerTable = rootView.findViewById(R.id.tableDataCustomer);
            addressTable = rootView.findViewById(R.id.tableDataAddress);
            deviceTextView = rootView.findViewById(R.id.text_view_device);
            deviceIcon = rootView.findViewById(R.id.device_icon);

            refresh();
            return rootView;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ((App) requireActivity().getApplicationContext()).getAppDatabase().inject(this);
        }

        @Override
        public void refresh() {
            // Unlike the other tabs, this one also checks attachment, because getString and
            // createTableRow below need an activity.
            if (getActivity() == null) {
                //This fragment is not attached to an activity. Don't refresh.
                AppLog.logVerbose("CustomerFragment", "CustomerFragment is not attached to an activity, aborting refresh");
                return;
            }

            Customer customer = null;

            if (cachedMeter == null) {
                return;
            }
            // A customerId of -1 skips the lookup, leaving customer null, so both customer rows
            // show the not-available text.
            if (cachedMeter.customerId != -1) {
                try {
                    customer = databaseHelper.getTypedDao(Customer.class).queryForId(cachedMeter.customerId);
                    // Name and number are decrypted in place before the rows below read them; if
                    // the query throws, customer stays null.
                    databaseHelper.decryptFields(customer); // Decrypt fields for easy access
                } catch (SQLException e) {
                    AppLog.logError("CustomerFragment", "Error getting customer info", e);
                }
            }
            // The header text changes only for a valve and is left as the layout set it otherwise;
            // the null check allows layouts without this view.
            if (ValveSupport.isSelvomexValve(cachedMeter) && deviceTextView != null) {
                deviceTextView.setText(R.string.device_info);
            }
            // Populate meter details
            String meterNumberLabel;
            String metertypeLabel;
            // For a valve, the first two rows say "device" instead of "meter" and the valve icon
            // replaces the default one.
            if (ValveSupport.isSelvomexValve(cachedMeter)) {
                meterNumberLabel = getString(R.string.meterview_device_number);
                metertypeLabel = getString(R.string.meterview_device_type);
                deviceIcon.setImageResource(R.drawable.ic_valve);
            } else {
                meterNumberLabel = getString(R.string.meterview_meter_number);
                metertypeLabel = getString(R.string.metertype);
            }

            meterTable.removeAllViews();
            meterTable.addView(UiUtils.createTableRow(getActivity(),
                    meterNumberLabel,
                    valueOrNotAvailable(cachedMeter.serialNumber)));
            meterTable.addView(UiUtils.createTableRow(getActivity(),
                    metertypeLabel,
                    valueOrNotAvailable(cachedMeter.meterType)));
            // Diagnostic rows shown only in the test-data mode: the internal type, the gateway
            // (only when set), the raw pressure offset and the presentation properties.
            if (AndroidUtils.hasTestData(getActivity())) {
                meterTable.addView(UiUtils.createTableRow(getActivity(),
                        getString(R.string.internalmetertype),
                        valueOrNotAvailable(cachedMeter.internalMeterType)));
                if (cachedMeter.gatewaySerialNumber != null) {
                    meterTable.addView(UiUtils.createTableRow(getActivity(),
                            getString(R.string.gateway),
                            valueOrNotAvailable(cachedMeter.gatewaySerialNumber)));
                }
                meterTable.addView(UiUtils.createTableRow(getActivity(),
                        getString(R.string.pressure_offset),
                        cachedMeter.pressureOffset));
                try {
                    // Loads the full Meter entity because the presentation properties are not part
                    // of CachedMeter; each property becomes a row labelled "address:name", for
                    // example "3:unit".
                    Meter meter = databaseHelper.getTypedDao(Meter.class).queryForId(cachedMeter.meterId);
                    if (meter.presentationProperties != null) {
                        for (PresentationProperty property : meter.presentationProperties) {
                            meterTable.addView(UiUtils.createTableRow(getActivity(),
                                    property.address + ":" + property.name,
                                    property.value));
                        }
                    }
                } catch (SQLException e) {
                    AppLog.logError("CustomerFragment", "Error getting customer info", e);
                }
            }
            // Populate customer details
            customerTable.removeAllViews();
            // A null customer, from a missing link or a failed query, shows the not-available text
            // for both fields.
            customerTable.addView(UiUtils.createTableRow(getActivity(),
                    getString(R.string.name),
                    customer == null ? notAvailableText : valueOrNotAvailable(customer.customerName)));
            customerTable.addView(UiUtils.createTableRow(getActivity(),
                    getString(R.string.customer_id),
                    customer == null ? notAvailableText : valueOrNotAvailable(customer.customerNumber)));

            // Populate address details
            addressTable.removeAllViews();
            addressTable.addView(UiUtils.createTableRow(getActivity(),
                    getString(R.string.street), valueOrNotAvailable(cachedMeter.address)));
            // address2 is shown only when it is not blank, in a row with an empty label so it
            // reads as a continuation of the street row.
            if (!TextUtils2.isNullOrBlank(cachedMeter.address2)) {
                addressTable.addView(UiUtils.createTableRow(getActivity(),
                        "",
                        valueOrNotAvailable(cachedMeter.address2)));
            }
            addressTable.addView(UiUtils.createTableRow(getActivity(),
                    getString(R.string.city), valueOrNotAvailable(cachedMeter.city)));
            addressTable.addView(UiUtils.createTableRow(getActivity(),
                    getString(R.string.postal_code), valueOrNotAvailable(cachedMeter.postalCode)));
            // The state row appears only for the exact en_US default locale; en_GB or es_US show
            // no state row.
            if (Locale.getDefault().equals(new Locale("en", "US"))) {
                addressTable.addView(UiUtils.createTableRow(getActivity(),
                        getString(R.string.state_abbreviation), valueOrNotAvailable(cachedMeter.stateAbbreviation)));
            }
            addressTable.addView(UiUtils.createTableRow(getActivity(),
                    getString(R.string.note), valueOrNotAvailable(cachedMeter.note)));
            // Coordinates and elevation are part of the test-data diagnostics, like the extra
            // meter rows above.
            if (AndroidUtils.hasTestData(getActivity())) {
                addressTable.addView(UiUtils.createTableRow(getActivity(),
                        getString(R.string.latitude), valueOrNotAvailable(cachedMeter.latitude)));
                addressTable.addView(UiUtils.createTableRow(getActivity(),
                        getString(R.string.longitude), valueOrNotAvailable(cachedMeter.longitude)));
                addressTable.addView(UiUtils.createTableRow(getActivity(),
                        getString(R.string.elevation), valueOrNotAvailable(cachedMeter.elevation)));
            }
        }


    }

    /**
     * Readings tab: shows current and target register values from the latest or active-order
     * status, pressure values corrected by the meter's offset, and edit and delete actions for
     * manual readings.
     */
    public static class MeterFragment extends Fragment implements Refreshable {

        /**
         * Kept as a field so the edit and delete click handlers act on the status shown by the
         * most recent refresh.
         */
        MeterOrderStatus orderStatus;
        LinearLayout actualTable;
        LinearLayout adjustedTable;
        LinearLayout targetTable;
        LinearLayout adjustedHeader;
        LinearLayout adjustedContainer;
        TextView manualLabel;
        Button editButton;
        Button deleteButton;
        Button loggerButton;

        @Inject PersistenceManager databaseHelper;
        @Inject AnalyticsManager analytics;
        @Inject OrderExecutionManager orderManager;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_meter_view_meter, container, false);
            actualTable = rootView.findViewById(R.id.tableDataActual);
            adjustedTable = rootView.findViewById(R.id.tableDataAdjusted);
            targetTable = rootView.findViewById(R.id.tableDataTarget);

            adjustedHeader = rootView.findViewById(R.id.dataAdjustedHeader);
            adjustedContainer = rootView.findViewById(R.id.dataAdjustedContainer);

            manualLabel = rootView.findViewById(R.id.textIsManual);

            editButton = rootView.findViewById(R.id.btn_edit_manual_reading);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the manual reading screen for the status shown, through the activity,
                    // since only the activity launches that screen.
                    openEditManualReading();
                }
            });

            deleteButton = rootView.findViewById(R.id.btn_delete_manual_reading);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletion asks for confirmation first; the actual work happens in the
                    // dialog's OK callback.
                    confirmDeleteManualReading();
                }
            });

            loggerButton = rootView.findViewById(R.id.btn_see_logger_data_readings);
            loggerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent loggerIntent = new Intent(getActivity().getBaseContext(), LoggerActivity.class);
                    loggerIntent.putExtra("meter", cachedMeter);
                    // Tab index 1 opens the logger on a different tab than the info codes tab's
                    // button, which uses 0.
                    loggerIntent.putExtra("tab_index", 1);
                    startActivity(loggerIntent);
                }
            });

            // Valves swap all three section icons for the valve icon; other meters keep the icons
            // from the layout.
            if (ValveSupport.isSelvomexValve(cachedMeter)) {
                ((ImageView) rootView.findViewById(R.id.current_data_icon)).setImageResource( R.drawable.ic_valve);
                ((ImageView) rootView.findViewById(R.id.adjusted_data_icon)).setImageResource( R.drawable.ic_valve);
                ((ImageView) rootView.findViewById(R.id.historical_data_icon)).setImageResource( R.drawable.ic_valve);
            }

            refresh();

            return rootView;
        }


        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ((App) requireActivity().getApplicationContext()).getAppDatabase().inject(this);
        }

        /**
         * Chooses the status source, rebuilds all three tables, then sets the visibility of the
         * manual-reading label, the edit and delete buttons and the logger button from that
         * status.
         */
        @Override
        public void refresh() {
            if (cachedMeter == null) {
                return;
            }

            // Fetch the meter order status
            try {
                // During an active order, the in-memory order meter's status is used only if it
                // has a read time; otherwise orderStatus is null. Without an active order, the
                // latest stored status is used.
                if(orderManager.hasActiveOrder()){
                    OrderMeter orderMeter = orderManager.getActiveOrder().getMeter(cachedMeter.serialNumber);
                    orderStatus = (orderMeter != null && orderMeter.getStatus() != null && orderMeter.getStatus().readTime != null)
                            ? orderMeter.getStatus()
                            : null;
                } else {
                    orderStatus = OrderExecutionUtil.getLatestMeterOrderStatus(databaseHelper, cachedMeter.meterId);
                }
            } catch (Exception e) {
                // On an exception orderStatus is not reassigned, so the status from the previous
                // refresh is kept.
                AppLog.logError("MeterViewFragment", "Error getting meterorderstatus", e);
            }

            actualTable.removeAllViews();
            adjustedTable.removeAllViews();
            targetTable.removeAllViews();

            RegisterFormatter.SortedRegisters sortedRegisters = null;
            FragmentActivity activity = getActivity();
            // With no status, the unit preferences are built for a non-manual reading.
            UnitPreferences unitPreferences = new UnitPreferences(databaseHelper,
                    orderStatus != null ? orderStatus.isManual : false);
            // Registers are sorted only for a status with a read time; otherwise sortedRegisters
            // stays null and both tables show "not found".
            if (orderStatus != null && orderStatus.readTime != null) {
                String readingTime = com.selvomex.readyapp.util.DateFormatter.formatDateTime(getActivity().getApplicationContext(), orderStatus.readTime);

                // Reading time
                actualTable.addView(UiUtils.createTableRow(activity,
                        getString(R.string.reading_time),
                        valueOrNotAvailable(readingTime)));

                sortedRegisters = new RegisterFormatter.SortedRegisters(new UnitPreferences(databaseHelper, orderStatus.isManual),
                        orderStatus.registerValues);
            }

            // Should we show the "is manual" label and the "edit manual reading" button?
            boolean showIsManualAndEdit = orderStatus != null
                    && orderStatus.isManual
                    && !OrderExecutionUtil.isMeterOrderStatusExchanged(databaseHelper, orderStatus.getId());
            // Edit and the manual label apply only to a manual reading that has not been marked as
            // exchanged in the database.
            manualLabel.setVisibility(showIsManualAndEdit ? View.VISIBLE : View.GONE);
            if (sortedRegisters == null || sortedRegisters.currentValues.size() == 0) {
                actualTable.addView(UiUtils.createTableRow(activity, getString(R.string.readings_not_found)));
            } else {
                for (RegisterFormatter.FormattedRegister currentValue : sortedRegisters.currentValues) {
                    String desc = currentValue.descriptor.label;
                    actualTable.addView(UiUtils.createTableRow(activity, desc, currentValue.text));
                }

                // Adjusted pressure values
                if( sortedRegisters.hasPressure && !TextUtils2.isNullOrBlank(cachedMeter.pressureOffset)){
                    // The offset string parses as a BigDecimal; only a positive value shows the
                    // corrected section. For example, "0.5" shows it, while "0" or "-0.2" leave
                    // the section's visibility unchanged.
                    BigDecimal pressureOffset = new BigDecimal(cachedMeter.pressureOffset);
                    if(pressureOffset.compareTo(BigDecimal.ZERO)>0) {
                        adjustedHeader.setVisibility(View.VISIBLE);
                        adjustedContainer.setVisibility(View.VISIBLE);
                        // The first row states the offset itself, converted from bar to the user's
                        // pressure unit.
                        adjustedTable.addView(UiUtils.createTableRow(activity,
                                getString(R.string.pressure_correction_notice),
                                RegisterFormatter.formatFloor(pressureOffset, "bar", unitPreferences.pressureUnit, 4)));
                        // Of the current registers, only the minimum, maximum and average pressure
                        // codes get a corrected row, each computed by formatDifference against the
                        // offset in the register's own unit.
                        for (RegisterFormatter.FormattedRegister currentValue : sortedRegisters.currentValues) {
                            if (ObisCodes.PressureMinimum.matches(currentValue.descriptor.code)) {
                                adjustedTable.addView(UiUtils.createTableRow(activity,
                                        getString(R.string.pressure_relative_min),
                                        RegisterFormatter.formatDifference(unitPreferences, currentValue.descriptor.code, currentValue.value, currentValue.descriptor.unit, pressureOffset)
                                ));
                            }else if(ObisCodes.PressureMaximum.matches(currentValue.descriptor.code)){
                                adjustedTable.addView(UiUtils.createTableRow(activity,
                                        getString(R.string.pressure_relative_max),
                                        RegisterFormatter.formatDifference(unitPreferences, currentValue.descriptor.code, currentValue.value, currentValue.descriptor.unit, pressureOffset)
                                ));

                            }else if(ObisCodes.PressureAverage.matches(currentValue.descriptor.code)){
                                adjustedTable.addView(UiUtils.createTableRow(activity,
                                        getString(R.string.pressure_relative_avg),
                                        RegisterFormatter.formatDifference(unitPreferences, currentValue.descriptor.code, currentValue.value, currentValue.descriptor.unit, pressureOffset)
                                ));

                            }
                        }
                    }
                }
            }

            // Target values are filled independently of current values, so either table can show
            // "not found" while the other has rows.
            if (sortedRegisters == null || sortedRegisters.targetValues.size() == 0) {
                targetTable.addView(UiUtils.createTableRow(activity, getString(R.string.readings_not_found)));
            } else {
                for (RegisterFormatter.FormattedRegister tv : sortedRegisters.targetValues) {
                    targetTable.addView(UiUtils.createTableRow(getActivity(), tv.descriptor.label, tv.text));
                }
            }

            editButton.setVisibility(showIsManualAndEdit ? View.VISIBLE : View.GONE);

            if(orderManager.hasActiveOrder()){
                // During an active order the delete button stays hidden even for a manual reading;
                // edit still follows showIsManualAndEdit.
                deleteButton.setVisibility(View.GONE);
            } else {
                deleteButton.setVisibility(showIsManualAndEdit ? View.VISIBLE : View.GONE);
            }

            // show the button if there is data in the logger
            boolean hasLoggerData = LoggerManager.hasMeterValues(cachedMeter.meterId, databaseHelper);
            loggerButton.setVisibility(hasLoggerData ? View.VISIBLE : View.GONE);
        }

        /**
         * On OK, a status whose execution holds more than one status is deleted alone. Otherwise
         * the whole execution is deleted, for example when it holds just this one or cannot be
         * loaded. The tab and the parent menu are then refreshed; a status with no execution is
         * left untouched.
         */
        private void confirmDeleteManualReading() {
            DialogManager.showOkCancelDialog(getFragmentManager(),
                    getString(R.string.delete),
                    getString(R.string.delete_manual_reading_question),
                    new OkCancelDialogFragment.OkCancelListener() {
                        @Override
                        public void onOkClicked() {
                            // Check if there is an order associated with the meterOrderStatus
                            if (orderStatus.orderExecution != null) {
                                // Check if there is other meterorderstatuses
                                // If there is, only delete the given meterorderstatus
                                OrderExecution orderExecution = OrderExecutionUtil.getOrderExecution(databaseHelper, orderStatus.orderExecution.getId());
                                if (orderExecution != null && orderExecution.meterOrderStatuses.size() > 1) {
                                    OrderExecutionUtil.deleteMeterOrderStatus(databaseHelper, orderStatus.getId());
                                } else {
                                    OrderExecutionUtil.deleteOrderExecution(databaseHelper, orderStatus.orderExecution.getId());
                                }

                                trackEvent("Manual reading deleted");
                                refresh();
                                // The manual-reading menu item depends on the remaining stored
                                // statuses, so the activity's menu is recomputed after a delete.
                                refreshParentMenu();
                            }
                        }

                        @Override
                        public void onCancelClicked() {}
                    }
            );
        }

        /**
         * Passes the shown status id as the reading id, so the manual reading screen edits that
         * reading; the cast assumes the fragment is hosted by this activity.
         */
        private void openEditManualReading() {
            ((MeterViewActivity) getActivity()).openManualReading(orderStatus.getId(), cachedMeter.serialNumber);
        }

        private void refreshParentMenu() {
            ((MeterViewActivity) getActivity()).updateMenuVisibility();
        }

        /**
         * Sends one analytics event whose name and single map key are the same string, with the
         * action as the value.
         */
        private void trackEvent(String action) {
            HashMap<String, String> event = new HashMap<>();
            event.put("Manual reading event", action);
            analytics.logEvent("Manual reading event", event);
        }
    }

    /**
     * Maps pager positions to four fixed fragment indices: orders, readings, info codes, meter
     * info. It keeps live fragments in a map so the activity can refresh them.
     */
    private static class MeterViewPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Request codes for activities started from MeterViewActivity; onActivityResult handles
         * the log and tamper codes, and results for ACTIVITY_SINGLE_READING_ID go to the
         * superclass.
         */
        private static final int ACTIVITY_SHOW_LOG_ID = 2424;
        private static final int ACTIVITY_SINGLE_READING_ID = 2423;
        private static final int ACTIVITY_CLEAR_TAMPER_ID = 2425;

        private final Context context;
        private final int orderId;
        private final int meterInternalId;
        private final boolean showOrdersTab;
        /**
         * Keyed by fragment index, not pager position; filled in instantiateItem, emptied in
         * destroyItem, and read by refreshFragments.
         */
        private Map<Integer, Fragment> fragmentCache = new HashMap<>();

        MeterViewPagerAdapter(Context context, FragmentManager fm, int orderId, int meterInternalId, boolean showOrdersTab) {
            // With this behavior, only the visible page is resumed and the others stay at most
            // started.
            super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.context = context;
            this.orderId = orderId;
            this.meterInternalId = meterInternalId;
            this.showOrdersTab = showOrdersTab;
        }

        /**
         * Without the orders tab, positions shift up by one: three tabs at positions 0, 1, 2
         * become indices 1, 2, 3, so the orders fragment is never created.
         */
        private int toFragmentIndex(int position) {
            return isOrdersTabShown() ? position : position + 1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base class may return a fragment restored from saved state without calling
            // getItem, so caching here also records those instances.
            Object fragment = super.instantiateItem(container, position);
            fragmentCache.put(toFragmentIndex(position), (Fragment) fragment);
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            position = toFragmentIndex(position);
            // Returns the live instance if one exists, so getItem does not create a second
            // fragment for a page that is already in the cache.
            Fragment cachedFragment = fragmentCache.get(position);
            if(cachedFragment != null){
                return cachedFragment;
            }
            switch (position) {
                case 0:
                    // Only the orders tab gets arguments: the order id and the meter id; the other
                    // tabs read the static cachedMeter.
                    return MeterViewCollector.newInstance(orderId, meterInternalId);
                case 1:
                    return new MeterFragment();
                case 2:
                    return new InfoCodesFragment();
                case 3:
                    return new CustomerFragment();
                default:
                    return new CustomerFragment();
            }
        }

        void refreshFragments() {
            // Fragments that do not implement Refreshable are skipped.
            for (Fragment fragment : fragmentCache.values()) {
                if (fragment instanceof Refreshable) {
                    ((Refreshable) fragment).refresh();
                }
            }
        }

        boolean isOrdersTabShown() {
            return showOrdersTab;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Uses the same index mapping as getItem, so the titles stay aligned with their
            // fragments when the orders tab is hidden.
            position = toFragmentIndex(position);
            switch (position) {
                case 0:
                    return context.getString(R.string.orders);
                case 1:
                    return context.getString(R.string.readings);
                case 2:
                    return context.getString(R.string.infocodes);
                case 3:
                    return context.getString(R.string.meter_info);
                default:
                    return context.getString(R.string.meter_info);
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Removes the entry so refreshFragments no longer reaches fragments that the pager has
            // destroyed.
            fragmentCache.remove(toFragmentIndex(position));
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed, so a data-set change
            // destroys and recreates all pages.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return isOrdersTabShown() ? 4 : 3;
        }
    }

    /**
     * Needs a non-null cachedMeter for its id; it runs either directly from onCreate or from
     * onLoadFinished once the orders decision is known.
     */
    private void setupPager(boolean showOrdersTab) {
        ViewPager mViewPager = findViewById(R.id.view_pager);
        pagerAdapter = new MeterViewPagerAdapter(getApplicationContext(),
                getSupportFragmentManager(),
                orderId,
                cachedMeter.meterId,
                showOrdersTab);
        mViewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(mViewPager);
    }

    private static String valueOrNotAvailable(String value) {
        // Only null and the empty string fall back; a whitespace-only value such as " " is shown
        // as it is.
        return (value != null && value.length() > 0) ? value : notAvailableText;
    }

    /**
     * Runs on the background task. With an active order it is true when the order has no reading
     * for this meter. Otherwise it is true when there is no stored status, no linked execution,
     * the execution cannot be loaded, or the execution holds more than one status.
     */
    private boolean needsManualReading(){
        if(orderManager.hasActiveOrder()){
            OrderMeter orderMeter = orderManager.getActiveOrder().getMeter(cachedMeter.serialNumber);
            return (orderMeter == null || orderMeter.getStatus() == null || orderMeter.getStatus().readTime == null);
        }
        try {
            MeterOrderStatus meterOrderStatus = OrderExecutionUtil.getLatestMeterOrderStatus(databaseHelper, cachedMeter.meterId);
            // A latest status with no linked execution counts as needing a reading, just like
            // having no status at all.
            if(meterOrderStatus == null || meterOrderStatus.orderExecution == null){
                return true;
            }
            OrderExecution execution = OrderExecutionUtil.getOrderExecution(databaseHelper, meterOrderStatus.orderExecution.getId());
            // With exactly one status in the execution this returns false, so the manual reading
            // menu item is hidden.
            return execution == null || execution.meterOrderStatuses.size() > 1;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Reached only after a database error, which hides the manual reading menu item.
        return false;
    }

    private boolean isMeterExchangeAllowed(){
        List<String> oldMeterSerialNumbers;
        try {
            // If the lookup fails, an empty list is used, so the other three conditions alone
            // decide.
            oldMeterSerialNumbers = MeterExchangeUtil.getOldMeterSerialNumbers(databaseHelper);
        } catch (SQLException e) {
            oldMeterSerialNumbers = new ArrayList<>();
        }

        // Allowed only for an electronically read meter, with the feature enabled, and whose
        // serial is not already in the list of replaced meters.
        return cachedMeter != null
                && cachedMeter.electronicallyRead
                && MenuFeatureCheck.isMeterExchangeEnabled()
                && !oldMeterSerialNumbers.contains(cachedMeter.serialNumber);    /* We cannot replace a meter, if that meter has already been replaced. */
    }

    /**
     * Called by the orders tab's error fragment; it hands the serial number back to the caller
     * under "meter_id" with RESULT_OK and closes this screen.
     */
    @Override
    public void onRetry() {
        // Hand the serial number back to the caller and close
        Intent resultIntent = new Intent();
        resultIntent.putExtra("meter_id", cachedMeter.serialNumber);
        setResult(RESULT_OK, resultIntent);
        finish();
     }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The log reading screen can ask, through its "showLog" result, to open the logger on tab
        // 1 as soon as it returns.
        if (requestCode == MeterViewPagerAdapter.ACTIVITY_SHOW_LOG_ID && resultCode == RESULT_OK) {
            boolean shouldGoToLogger = data.getBooleanExtra("showLog", false);
            if (shouldGoToLogger) {
                Intent loggerIntent = new Intent(this, LoggerActivity.class);
                loggerIntent.putExtra("meter", cachedMeter);
                loggerIntent.putExtra("tab_index", 1);
                startActivity(loggerIntent);
            }
        } else if (requestCode == MeterViewPagerAdapter.ACTIVITY_CLEAR_TAMPER_ID && resultCode == RESULT_OK) {
            // After the valve's tamper info is cleared, a new reading starts in automatic mode.
            startSingleMeterReading(true);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ((App) getApplicationContext()).getAppDatabase().inject(this);

        // Injection comes before super.onCreate, so the injected fields are already set for
        // anything the superclass does during creation.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_pager);

        // Set before any fragment is created, so every table row built later has the fallback
        // text.
        notAvailableText = getResources().getString(R.string.not_available);
        final Intent intent = getIntent();

        // Despite its name, the "meter_id" extra carries a serial number, the same value that
        // onRetry returns.
        String serialNumber = intent.getStringExtra("meter_id");

        cachedMeter = meterCache.getMeterBySerialNumber(serialNumber);
        if (cachedMeter == null) {
            AppLog.logInfo(TAG, "Did not find cachedMeter for serialNumber, trying gateway");
            // If the direct lookup fails, the repository resolves the given number to another
            // serial number and the meter is looked up again under that.
            String realSerialNumber = meterCache.resolveSerialNumber(serialNumber);
            cachedMeter = meterCache.getMeterBySerialNumber(realSerialNumber);
        }

        // We can't do much if we can't find the meter
        if (cachedMeter == null) {
            AppLog.logVerbose(TAG, "No cachedMeter found for serial number: " + serialNumber);
            // Returns before the toolbar, menu and pager are set up, so the screen stays empty;
            // the static cachedMeter is null, so fragment refreshes return early.
            return;
        }

        // -1 means no order context; the pager is then built immediately with no orders tab.
        orderId = intent.getIntExtra("order_id", -1);

        ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.title_activity_meter_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.inflateMenu(R.menu.activity_meter_view);
        toolbar.setOnMenuItemClickListener(this);
        // Must follow inflateMenu, because updateMenu looks the items up in the inflated menu and
        // stores two of them for updateMenuVisibility.
        updateMenu(toolbar.getMenu());

        // The logger opens automatically only on first creation; a recreated activity has saved
        // state and does not open it again.
        if (savedInstanceState == null && intent.getBooleanExtra("showLog", false)) {
            Intent loggerIntent = new Intent(this, LoggerActivity.class);
            loggerIntent.putExtra("meter", cachedMeter);
            loggerIntent.putExtra("tab_index", 1);
            startActivity(loggerIntent);
        }

        if (orderId != -1) {
            // The pager is built in onLoadFinished, so until the loader delivers its result the
            // screen has no tabs.
            getSupportLoaderManager().initLoader(200, null, this);
        } else {
            setupPager(false);
        }
    }

    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        // Each handled item returns true, even when its action is skipped for a missing meter or a
        // non-valve meter.
        switch (item.getItemId()) {
            case R.id.menu_manual_reading:
                if (cachedMeter != null) {
                    // -1 as the reading id asks the manual reading screen for a new reading rather
                    // than an edit.
                    openManualReading(-1, cachedMeter.serialNumber);
                }
                return true;
            case R.id.menu_read_log:
                if (cachedMeter != null) {
                    Intent intent = new Intent(this, LoggerReadingActivity.class);
                    intent.putExtra("meter_id", cachedMeter.serialNumber);
                    // Started for a result, so onActivityResult can open the logger if the log
                    // reading screen asks for it.
                    startActivityForResult(intent, MeterViewPagerAdapter.ACTIVITY_SHOW_LOG_ID);
                }
                return true;
            case R.id.menu_read_meter:
                startSingleMeterReading(false);
                return true;
            case R.id.menu_meter_exchange:
                if (cachedMeter != null) {
                    // Exchange opens without a result request; onResume recomputes the exchange
                    // item afterwards.
                    Intent intent = MeterExchangeActivity.createEditIntentForSerial(this, cachedMeter.serialNumber);
                    startActivity(intent);
                }
                return true;
            case R.id.menu_change_valve_status:
                // Valve items act only for a valve meter, matching updateMenu, which makes them
                // visible only then.
                if (ValveSupport.isSelvomexValve(cachedMeter)) {
                    Intent intent = ValveControlActivity.createIntent(this, cachedMeter);
                    startActivity(intent);
                }
                return true;
            case R.id.menu_enable_valve_configuration:
                if (ValveSupport.isSelvomexValve(cachedMeter)) {
                    Intent intent = ValveControlActivity.createIntent(this, cachedMeter, ValveCommand.EnableValveConfiguration);
                    startActivity(intent);
                }
                return true;
            case R.id.menu_clear_tamper_info:
                if (ValveSupport.isSelvomexValve(cachedMeter)) {
                    // Using startActivityForResult, so a new reading is started once the tamper info has been cleared
                    Intent intent = ValveControlActivity.createIntent(this, cachedMeter, ValveCommand.ClearTamperInfo);
                    startActivityForResult(intent, MeterViewPagerAdapter.ACTIVITY_CLEAR_TAMPER_ID);
                }
                return true;
            default:
                // Unknown items are passed to the standard options handler.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Recomputed on every resume, because a reading, delete or exchange made on another screen
        // can change whether the items apply.
        updateMenuVisibility();

        // Fragments reload their data, for example to show a reading just saved on the manual
        // reading screen.
        refreshFragments();
    }

    /**
     * Runs the database checks on an AsyncTask and applies the results on the main thread. It is
     * called from updateMenu, onResume and the readings tab after a delete.
     */
    public void updateMenuVisibility(){

        new AsyncTask() {

            // Weak references let the task finish without holding on to the menu items; a null
            // reference or an item not yet captured is simply skipped.
            private final WeakReference<MenuItem> manualReadingRef;
            private final WeakReference<MenuItem> meterExchangeRef;

            boolean manualReadingVisible;
            boolean meterExchangeVisible;

            {
                // Reads the fields when the task is created; if updateMenu has not assigned them
                // yet, both references hold null.
                manualReadingRef = new WeakReference<>(MeterViewActivity.this.manualReadingItem);
                meterExchangeRef = new WeakReference<>(MeterViewActivity.this.meterExchangeItem);
            }

            @Override
            protected Object doInBackground(Object[] objects) {
                // Manual reading is offered only for a resolved meter, when finished orders exist,
                // and when needsManualReading agrees.
                manualReadingVisible = cachedMeter != null && OrderExecutionUtil.hasFinishedOrders(databaseHelper) && needsManualReading();
                meterExchangeVisible = isMeterExchangeAllowed();
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                // onPostExecute runs on the main thread, so changing the items' visibility is
                // allowed here.
                MenuItem manualMenuItem = manualReadingRef != null ? manualReadingRef.get() : null;
                if (manualMenuItem != null) {
                    manualMenuItem.setVisible(manualReadingVisible);
                }
                MenuItem meterExchangeMenuItem = meterExchangeRef != null ? meterExchangeRef.get() : null;
                if (meterExchangeMenuItem != null) {
                    meterExchangeMenuItem.setVisible(meterExchangeVisible);
                }
            }
        }.execute();

    }

    /**
     * Refresh the fragments in the ViewPager whenever the Activity is resumed.
     */
    protected void refreshFragments() {
        // The pager may not exist yet while the order loader is still running, or at all if the
        // meter was not found.
        if (pagerAdapter != null) {
            pagerAdapter.refreshFragments();
        }
    }

    /**
     * automaticMode is true only for the reading that follows a tamper clear; the menu's read
     * action passes false.
     */
    private void startSingleMeterReading(boolean automaticMode) {
        if (cachedMeter != null) {
            Intent swipeIntent = new Intent(this, SingleMeterReadingActivity.class);
            swipeIntent.putExtra("meter_id", cachedMeter.serialNumber);
            swipeIntent.putExtra("automatic_mode", automaticMode);
            startActivityForResult(swipeIntent, MeterViewPagerAdapter.ACTIVITY_SINGLE_READING_ID);
        }
    }

    @NonNull
    @Override
    public Loader<Long> onCreateLoader(int id, Bundle args) {
        // The loader id and args are not used; the loader is built from this activity's order id
        // and meter id.
        return new OrderIsFailedLoader(this, databaseHelper, orderId, cachedMeter.meterId);
    }

    @Override
    public void onLoadFinished(Loader<Long> loader, Long result) {
        // Any error count above zero shows the orders tab: a result of 2 gives four tabs, and 0
        // gives three with the readings tab first.
        boolean hasError = result > 0;
        AppLog.logDebug(TAG, String.format(Locale.getDefault(), "Meter has %d errors.", result));
        setupPager(hasError);
    }

    @Override
    public void onLoaderReset(Loader<Long> loader) {}

    /**
     * Sets the feature-based visibility of read meter and read log, stores the manual reading and
     * exchange items for the background check, then switches the menu to valve mode for valve
     * meters.
     */
    private void updateMenu(Menu menu) {
        MenuItem mReadMeter = menu.findItem(R.id.menu_read_meter);
        mReadMeter.setVisible(MenuFeatureCheck.isReadMeterEnabled());
        MenuItem mReadLog = menu.findItem(R.id.menu_read_log);
        mReadLog.setVisible(MenuFeatureCheck.isReadLogEnabled());
        manualReadingItem = menu.findItem(R.id.menu_manual_reading);
        meterExchangeItem = menu.findItem(R.id.menu_meter_exchange);

        // Called only after both items are stored, so the background task can read them.
        updateMenuVisibility();

        if (ValveSupport.isSelvomexValve(cachedMeter)) {
            mReadMeter.setTitle(R.string.read_valve);
            // Valves always hide read log, overriding the feature check above.
            mReadLog.setVisible(false);

            MenuItem changeValveItem = menu.findItem(R.id.menu_change_valve_status);
            // Valve items are checked for null, so a menu without them does not fail.
            if (changeValveItem != null) {
                changeValveItem.setVisible(true);
            }

            MenuItem enableValveConfig = menu.findItem(R.id.menu_enable_valve_configuration);
            if (enableValveConfig != null) {
                enableValveConfig.setVisible(true);
            }

            MenuItem clearTamperInfo = menu.findItem(R.id.menu_clear_tamper_info);
            if (clearTamperInfo != null) {
                clearTamperInfo.setVisible(true);
            }
        }
    }

    /**
     * The menu passes -1 and the readings tab passes an existing status id; the log message names
     * both the create and the edit case.
     */
    public void openManualReading(int readingId, String serial) {
        AppLog.logDebug(TAG, String.format(Locale.getDefault(), "createOrEditManualReading(readingId = %d, serialNumber = %s)", readingId, serial));

        Intent manualReadingIntent = new Intent(this, ManualMeterReadingActivity.class);
        manualReadingIntent.putExtra("reading_id", readingId);
        manualReadingIntent.putExtra("meter_id", serial);
        // Both flags are fixed for every call, whether it creates or edits a reading.
        manualReadingIntent.putExtra("allow_stock_meter_reading", true);
        manualReadingIntent.putExtra("SHOW_HOUR_COUNTER", false);
        startActivity(manualReadingIntent);
    }
}
