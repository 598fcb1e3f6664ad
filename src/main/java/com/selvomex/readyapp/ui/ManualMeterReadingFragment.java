/*
 * Lets a user enter a manual meter reading, or pick a valve state for meters that ValveSupport
 * treats as valves, and stores the result as RegisterValue entries keyed by OBIS code. onCreate
 * resolves the meter from intent extras or saved state. onCreateView binds the widgets, shows only
 * the register fields that fit the meter's consumption type, and preloads an existing reading when
 * a reading id was passed. Text watchers and the valve spinner listener enable the save button
 * once something is entered. Saving parses the localized text to BigDecimal values and hands them
 * either to the active order's manual reading provider or to a stored order execution status, then
 * reports to the StatusListener that the host must implement.
 */
package com.selvomex.readyapp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.MeterType;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.analytics.AnalyticsManager;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.util.AndroidUtils;
import com.selvomex.readyapp.util.DateFormatter;
import com.selvomex.readyapp.util.DateUtils;
import com.selvomex.readyapp.util.TextUtils2;
import com.selvomex.readyapp.util.UiUtils;
import com.selvomex.readyapp.valve.ValveSupport;
import com.selvomex.readyapp.db.MeterDataStore;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.UnitPreferences;
import com.selvomex.readyapp.db.model.MeterOrderStatus;
import com.selvomex.readyapp.db.model.RegisterValue;
import com.selvomex.readyapp.utils.ui.NothingSelectedSpinnerAdapter;
import com.selvomex.readyapp.utils.ui.SpinnerItem;
import com.selvomex.readyapp.orderexecution.ManualReadingProvider;
import com.selvomex.readyapp.orderexecution.OrderExecutionManager;
import com.selvomex.readyapp.orderexecution.OrderExecutionUtil;
import com.selvomex.readyapp.orderexecution.OrderMeter;
import com.selvomex.readyapp.orderexecution.PendingMeterReading;

import app.telegram.decode.DeviceType;
import app.telegram.decode.MeterModelParser;
import app.devices.MeterModel;
import app.util.AppLog;
import lib.app.meter.valve.ValveState;
import f.b.b.match.ObisCodes;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

public class ManualMeterReadingFragment extends Fragment {

    /**
     * Fallbacks returned by parseConsumptionType and parseMeterType when the meter carries no
     * consumption type or maps to no device type.
     */
    private final static MeterType unknownConsumptionType = MeterType.Unknown;
    private final static DeviceType unknownMeterType = DeviceType.UnknownDeviceType;

    /**
     * Built in onCreate only for valve meters, in the order Open, Closed. The valve spinner's
     * adapter shows entry i at position i + 1 because position 0 is the prompt row, and
     * selectValveState and hasEnteredValues both depend on that offset.
     */
    private List<SpinnerItem> valveStates;

    @Inject
    OrderExecutionManager orderManager;

    /**
     * Status row loaded through readingId in onCreateView. When it is non-null, saveReading
     * overwrites its values instead of creating a new order execution or pending reading.
     */
    MeterOrderStatus meterOrderStatus;

    @Inject
    MeterRepository meterRepository;

    @Inject
    PersistenceManager database;

    @Inject
    AnalyticsManager analytics;

    @Inject
    MeterDataStore meterDataStore;

    private CachedMeter meter;
    private TextView readingDateView;

    private Button saveButton;
    private Button cancelButton;

    private Spinner valveSpinner;
    private Spinner consumptionTypeSpinner;
    /**
     * Indexed directly by the consumption type spinner's position, both for field visibility and
     * when saving the chosen type, so its order must match the entries loaded into that spinner
     * from resources; position 0 is Unknown.
     */
    private MeterType[] consumptionTypes = new MeterType[]{
            MeterType.Unknown,
            MeterType.Heat,
            MeterType.VolumeCold,
            MeterType.VolumeHeat,
            MeterType.Cooling,
            MeterType.HeatCooling,
            MeterType.Electricity};
    private Spinner volumeUnitSpinner;
    private Spinner energy1UnitSpinner;
    private Spinner energy3UnitSpinner;
    private Spinner energy14UnitSpinner;
    private Spinner energy23UnitSpinner;
    private Spinner hourCounterUnitSpinner;
    private EditText volumeInput;
    private EditText energy1Input;
    private EditText energy3Input;
    private EditText energy14Input;
    private EditText energy23Input;
    private EditText hourCounterInput;

    /**
     * Decimal separator of the default locale, filled in onCreateView. It is what the input
     * filters insert, what parseLocalizedDecimal expects and what formatDecimal writes.
     */
    private char decimalSeparator;
    /**
     * The two characters the user may type as a separator; createDecimalFilter replaces either of
     * them with decimalSeparator.
     */
    private char decimalPoint = '.';
    private char groupingSeparator = ',';

    private LinearLayout consumptionTypeLayout;
    private LinearLayout volumeLayout;
    private LinearLayout energy1Layout;
    private LinearLayout energy3Layout;
    private LinearLayout energy14Layout;
    private LinearLayout energy23Layout;
    private LinearLayout hourCounterLayout;

    /**
     * -1 means no stored reading to edit; any larger value is looked up with
     * OrderExecutionUtil.getMeterOrderStatus.
     */
    private int readingId = -1;
    /**
     * Passed to meterRepository.findMeter so that the meter lookup can also return a meter that is
     * not installed.
     */
    private boolean allowStockMeterReading = false;
    /**
     * Only shows the hour counter row, and only for a known consumption type, as checked in
     * updateFieldVisibility.
     */
    private boolean showHourCounter = false;
    /**
     * When true, saveReading skips the active order path and writes straight to a
     * MeterOrderStatus.
     */
    private boolean isMeterExchange = false;

    /**
     * Spinner positions equal indexes in these arrays. restoreUnitSelections relies on m3 at 0 and
     * kWh at 1, and the selected string is stored as the register unit.
     */
    private String[] volumeUnits = new String[] {"m3", "ft3", "USgal", "ImpGal", "l"};
    private String[] energyUnits = new String[] {"Wh", "kWh", "MWh", "GJ", "Gcal"};
    private String[] hourCounterUnits = new String[] {"h", "minutes"};

    /**
     * Set in onAttach from the activity or the parent fragment. The save handler passes it the
     * save outcome and the cancel handler asks it to clear its message.
     */
    StatusListener listener;

    /**
     * Each of the six inputs gets the same watcher, so the save button tracks whether any field
     * holds text.
     */
    private void addValueWatchers() {
        addTextWatcher(volumeInput);
        addTextWatcher(energy1Input);
        addTextWatcher(energy3Input);
        addTextWatcher(energy14Input);
        addTextWatcher(energy23Input);
        addTextWatcher(hourCounterInput);
    }

    /**
     * Recomputes the enabled state on every edit, so clearing the last non-empty field disables
     * saving again. Only onTextChanged does any work.
     */
    private void addTextWatcher(EditText textWidget) {
        textWidget.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                saveButton.setEnabled(hasEnteredValues());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Reads the separator of the default locale, for example ',' under a German locale and '.'
     * under English.
     */
    private char getSystemDecimalSeparator() {
        DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
        return dfs.getDecimalSeparator();
    }

    /**
     * Linear search of the active order's meters, matched on the order meter id against this
     * meter's serial number. Returns null when the meter is not part of the order. Callers must
     * check hasActiveOrder first, since getActiveOrder is dereferenced directly.
     */
    private OrderMeter findSelectedMeter() {
        for (OrderMeter orderMeter: orderManager.getActiveOrder().getAllMeters()) {
            if (orderMeter.getId().equals(meter.serialNumber)) {
                return orderMeter;
            }
        }
        return null;
    }

    /**
     * Valve meters show no text inputs, so there is no keyboard to close.
     */
    private void hideKeyboard() {
        if (ValveSupport.isSelvomexValve(meter)) {
            return;
        }

        // Only one input can hold focus; the first focused one in this order is the one whose
        // window token closes the keyboard.
        EditText focusedValue = null;

        if (volumeInput.isFocused()) {
            focusedValue = volumeInput;
        }
        else if (energy1Input.isFocused()) {
            focusedValue = energy1Input;
        }
        else if (energy3Input.isFocused()) {
            focusedValue = energy3Input;
        }
        else if (energy14Input.isFocused()) {
            focusedValue = energy14Input;
        }
        else if (energy23Input.isFocused()) {
            focusedValue = energy23Input;
        }
        else if (hourCounterInput.isFocused()) {
            focusedValue = hourCounterInput;
        }

        if (focusedValue != null) {
            AndroidUtils.hideKeyboard(getActivity(), focusedValue);
        }
    }

    /**
     * Decides whether the save button is enabled and whether saveReading proceeds.
     */
    private boolean hasEnteredValues() {

        if (ValveSupport.isSelvomexValve(meter)) {
            // Position 0 is the prompt row of NothingSelectedSpinnerAdapter, so only a real valve
            // state counts as entered.
            return valveSpinner.getSelectedItemPosition() > 0;
        }

        // Any single non-empty field is enough; whether the text parses is checked only later, in
        // collectEnteredValues.
        return !volumeInput.getText().toString().isEmpty() ||
                !energy1Input.getText().toString().isEmpty() ||
                !energy3Input.getText().toString().isEmpty() ||
                !energy14Input.getText().toString().isEmpty() ||
                !energy23Input.getText().toString().isEmpty() ||
                !hourCounterInput.getText().toString().isEmpty();
    }

    private boolean isNotMeterExchange() {
        return !isMeterExchange;
    }

    /**
     * Used when the consumption type changes, so values typed for the previous type are discarded
     * and units fall back to the stored preferences.
     */
    private void clearInputs() {
        volumeInput.setText(null);
        energy1Input.setText(null);
        energy3Input.setText(null);
        energy14Input.setText(null);
        energy23Input.setText(null);
        hourCounterInput.setText(null);
        restoreUnitSelections();
    }

    /**
     * Returns true only when values were written somewhere. It returns false when nothing was
     * entered, when any field fails to parse, or when an active order is running but has no stored
     * status with a read time and does not contain this meter.
     */
    private boolean saveReading() throws SQLException {

        // Skip if nothing is entered
        if (!hasEnteredValues()) {
            AppLog.info("ManualMeterReadingFragment", "No values entered for Manual Reading for meter: " + meter.serialNumber);
            hideKeyboard();
            return false;
        }

        // One timestamp is shared by every register value and by the pending reading, so all
        // registers of one save carry the same read time.
        Date now = new Date();
        List<RegisterValue> registerValues;

        if (ValveSupport.isSelvomexValve(meter)) {
            registerValues = buildValveValues(now);
        } else {

            // A meter without a stored consumption type gets the type the user picked, as long as
            // it is not the Unknown entry at position 0.
            if (parseConsumptionType(meter.consumptionType) == MeterType.Unknown
                    && consumptionTypeSpinner.getSelectedItemPosition() > 0) {
                meterDataStore.saveMeterSettings(meter, consumptionTypes[consumptionTypeSpinner.getSelectedItemPosition()]);
            }
            registerValues = collectEnteredValues(now);
            // Null means at least one entered field did not parse; nothing is stored, and the
            // keyboard is left open so the value can be corrected.
            if (registerValues == null) {
                return false;
            }
        }

        // Inside an active order, and not during a meter exchange, the reading belongs to the
        // order. Otherwise it is written straight to an order execution record.
        if (orderManager.hasActiveOrder() && isNotMeterExchange()) {
            // A status that already has a read time was read before, so its register values are
            // replaced in the database.
            if (meterOrderStatus != null && meterOrderStatus.readTime != null) {
                OrderExecutionUtil.updateMeterOrderStatusValues(database, meterOrderStatus, registerValues);
            }
            else if (findSelectedMeter() != null) {
                // First reading for a meter of the active order; it goes through the order's
                // manual reading provider.
                saveManualValues(registerValues, now);
            }
            else {
                // The meter is not part of the active order, so there is nothing to attach the
                // reading to.
                hideKeyboard();
                return false;
            }
        } else {
            // Outside an order, an existing status loaded through readingId is updated; without
            // one, a new order execution is created from the meter and the values.
            if (meterOrderStatus != null) {
                OrderExecutionUtil.updateMeterOrderStatusValues(database, meterOrderStatus, registerValues);
            } else {
                OrderExecutionUtil.createOrderExecution(database, meter, registerValues, now, true);
            }
        }
        hideKeyboard();
        AppLog.info("ManualMeterReadingFragment", "Manual Reading for meter saved: " + meter.serialNumber);
        return true;
    }

    /**
     * Reads the unit preferences from the database on each call and applies them to the energy and
     * volume spinners; the hour counter spinner keeps its own selection.
     */
    private void restoreUnitSelections() {
        UnitPreferences preferences = new UnitPreferences(database, false);

        int selectedEnergyUnit = indexOfString(preferences.energyUnit, energyUnits);

        // Set kWh (index in the array of energy units) as default
        if (selectedEnergyUnit <= -1) {
            // indexOfString returns -1 for a missing or unknown preference; index 1 is kWh in
            // energyUnits.
            selectedEnergyUnit = 1;
        }

        energy1UnitSpinner.setSelection(selectedEnergyUnit);
        energy3UnitSpinner.setSelection(selectedEnergyUnit);
        energy14UnitSpinner.setSelection(selectedEnergyUnit);
        energy23UnitSpinner.setSelection(selectedEnergyUnit);

        // Set m3 (index in the array of volume units) as default
        int selectedVolumeUnit = indexOfString(preferences.volumeUnit, volumeUnits);
        // Index 0 is m3 in volumeUnits.
        volumeUnitSpinner.setSelection(selectedVolumeUnit > -1 ? selectedVolumeUnit : 0);
    }

    /**
     * Resolves which meter is being read and the screen flags before any view exists, because
     * onCreateView reads meter, readingId and valveStates.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App app = (App)requireContext().getApplicationContext();
        // Injection has to come first, since meterRepository is used a few lines below.
        app.getAppDatabase().inject(this);

        String meterId;

        // First creation takes its arguments from the activity's intent; a recreated fragment
        // takes them from the bundle written in onSaveInstanceState.
        if (savedInstanceState == null) {
            Activity activity = getActivity();
            Intent intent = activity.getIntent();
            meterId = intent.getStringExtra("meter_id");
            readingId = intent.getIntExtra("reading_id", -1);
            allowStockMeterReading = intent.getBooleanExtra("allow_stock_meter_reading", false);
            showHourCounter = intent.getBooleanExtra("SHOW_HOUR_COUNTER", false);
            isMeterExchange = intent.getBooleanExtra("IS_METER_EXCHANGE", false);
        }
        else {
            // These keys must stay identical to the ones written in onSaveInstanceState, which
            // differ from the intent extra names.
            meterId = savedInstanceState.getString("METER_SERIALNUMBER");
            readingId = savedInstanceState.getInt("READING_ID");
            allowStockMeterReading = savedInstanceState.getBoolean("ALLOW_STOCK_METER_READING");
            showHourCounter = savedInstanceState.getBoolean("SHOW_HOUR_COUNTER");
            isMeterExchange = savedInstanceState.getBoolean("is_meter_exchange");
        }

        // The result can be null; onCreateView then hides the save button and skips all
        // meter-specific setup.
        this.meter = meterRepository.findMeter(meterId, allowStockMeterReading);

        // Initialize valve states to create shared instances for SpinnerItem
        if (ValveSupport.isSelvomexValve(meter)) {
            // Labels come from string resources; the stored value is the ValveState enum name,
            // which buildValveValues converts back with ValveState.valueOf.
            valveStates = new ArrayList<SpinnerItem>();
            valveStates.add(new SpinnerItem(getString(R.string.valve_state_open), ValveState.Open.name()));
            valveStates.add(new SpinnerItem(getString(R.string.valve_state_closed), ValveState.Closed.name()));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (meter != null) {
            // Without a resolved meter no serial number is saved, and the restored lookup gets a
            // null id.
            outState.putString("METER_SERIALNUMBER", String.valueOf(meter.serialNumber));
        }

        outState.putInt("READING_ID", readingId);
        outState.putBoolean("ALLOW_STOCK_METER_READING", allowStockMeterReading);
        outState.putBoolean("SHOW_HOUR_COUNTER", showHourCounter);
        outState.putBoolean("is_meter_exchange", isMeterExchange);
    }

    /**
     * Binds every widget before anything reads them. setupUnitSpinner, restoreUnitSelections,
     * addValueWatchers and setDecimalFilters all use the fields assigned here, so the lookups must
     * stay ahead of them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_manual_meter_reading, container, false);

        saveButton = rootView.findViewById(R.id.btn_save_manual_meter_reading);
        cancelButton = rootView.findViewById(R.id.btn_cancel_manual_meter_reading);
        // Starts disabled; the text watchers or the valve spinner listener turn it on once a value
        // exists.
        saveButton.setEnabled(false);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean saved = false;

                try {
                    // A database failure is printed and treated like an unsaved reading.
                    saved = saveReading();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                if (saved) {
                    logManualReadingEvent("Manual reading saved");
                }

                // The listener receives whether the save succeeded; the usage event is logged only
                // on success.
                listener.setBusy(saved);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.clearMessage();
            }
        });

        readingDateView = rootView.findViewById(R.id.textview_reading_date);

        consumptionTypeLayout = rootView.findViewById(R.id.ll_consumption_type);
        volumeLayout = rootView.findViewById(R.id.ll_volume);
        energy1Layout = rootView.findViewById(R.id.ll_energy1);
        energy3Layout = rootView.findViewById(R.id.ll_energy3);
        energy14Layout = rootView.findViewById(R.id.ll_energy14);
        energy23Layout = rootView.findViewById(R.id.ll_energy23);
        hourCounterLayout = rootView.findViewById(R.id.ll_hour_counter);

        consumptionTypeSpinner = rootView.findViewById(R.id.spinner_consumption_type);

        volumeInput = rootView.findViewById(R.id.register_volume);
        volumeUnitSpinner = rootView.findViewById(R.id.spinner_volume_unit);
        energy1Input = rootView.findViewById(R.id.register_energy1);
        energy1UnitSpinner = rootView.findViewById(R.id.spinner_energy1_unit);
        energy3Input = rootView.findViewById(R.id.register_energy3);
        energy3UnitSpinner = rootView.findViewById(R.id.spinner_energy3_unit);
        energy14Input = rootView.findViewById(R.id.register_energy14);
        energy14UnitSpinner = rootView.findViewById(R.id.spinner_energy14_unit);
        energy23Input = rootView.findViewById(R.id.register_energy23);
        energy23UnitSpinner = rootView.findViewById(R.id.spinner_energy23_unit);
        hourCounterInput = rootView.findViewById(R.id.register_hour_counter);
        hourCounterUnitSpinner = rootView.findViewById(R.id.spinner_hour_counter_unit);

        // Read once per view creation, so the filters and the parsing both use the locale that was
        // active when the view was built.
        decimalSeparator = getSystemDecimalSeparator();

        // The consumption type spinner uses the same setup helper as the unit spinners, including
        // the keyboard-hiding touch listener.
        setupUnitSpinner(consumptionTypeSpinner, getResources().getStringArray(R.array.consumption_types_array));
        setupUnitSpinner(volumeUnitSpinner, volumeUnits);
        setupUnitSpinner(energy1UnitSpinner, energyUnits);
        setupUnitSpinner(energy3UnitSpinner, energyUnits);
        setupUnitSpinner(energy14UnitSpinner, energyUnits);
        setupUnitSpinner(energy23UnitSpinner, energyUnits);
        setupUnitSpinner(hourCounterUnitSpinner, hourCounterUnits);

        // Unit defaults are applied before the watchers are added.
        restoreUnitSelections();
        addValueWatchers();

        // With a meter, the form is prepared for its kind and any stored reading is loaded;
        // without one, the save button is hidden.
        if (meter != null) {

            if (ValveSupport.isSelvomexValve(meter)) {

                // Valve meters replace the register entry form with a single valve state spinner.
                rootView.findViewById(R.id.manual_reading_entry_view).setVisibility(View.GONE);
                rootView.findViewById(R.id.manual_valve_entry_view).setVisibility(View.VISIBLE);

                valveSpinner = (Spinner)rootView.findViewById(R.id.spinner_valve_status);
                valveSpinner.setPrompt(getString(R.string.prompt_select_valve_status));
                // The adapter adds a prompt row at position 0 ahead of valveStates.
                valveSpinner.setAdapter(new NothingSelectedSpinnerAdapter(
                        R.string.prompt_select_valve_status,
                        valveStates,
                        getActivity()));

                valveSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        SpinnerItem selectedValveState = (SpinnerItem)parent.getSelectedItem();
                        if (selectedValveState != null) {
                            // Any real selection enables saving, and nothing here disables it
                            // again.
                            saveButton.setEnabled(true);
                        }
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {}
                });

                // Preselects the stored valve state when an existing reading is being edited;
                // errors are logged and leave the spinner on its prompt.
                if (readingId > -1) {
                    try {
                        meterOrderStatus = OrderExecutionUtil.getMeterOrderStatus(database, readingId);
                        if (meterOrderStatus != null) {
                            ArrayList<RegisterValue> registerValueList = new ArrayList<RegisterValue>(meterOrderStatus.registerValues);
                            applyValveStates(registerValueList, meter.consumptionType);
                        }
                    } catch (Exception ex) {
                        AppLog.error("ManualMeterReadingFragment", "Error getting MeterOrderStatus with readingId: " + readingId, ex);
                    }
                }
            }

            // A known consumption type fixes the visible fields and hides the type chooser. An
            // Unknown type leaves the chooser visible and lets each selection drive the fields.
            final MeterType meterType = parseConsumptionType(meter.consumptionType);
            if (meterType != MeterType.Unknown) {
                consumptionTypeLayout.setVisibility(View.GONE);
                updateFieldVisibility(meterType);
            }
            else {
                consumptionTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        // Position indexes consumptionTypes directly; clearInputs then drops
                        // values typed for the previous type.
                        updateFieldVisibility(consumptionTypes[position]);
                        clearInputs();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            }

            // Shown date defaults to now and is replaced by the stored read time when an existing
            // reading is loaded.
            Date readingTime = new Date();

            if (readingId > -1) {
                try {
                    // Same lookup as for valve meters; register values whose OBIS code matches an
                    // input fill that input and its unit spinner.
                    meterOrderStatus = OrderExecutionUtil.getMeterOrderStatus(database, readingId);
                    if (meterOrderStatus != null) {
                        applyRegisterValues(new ArrayList<RegisterValue>(meterOrderStatus.registerValues), meter.consumptionType);
                        readingTime = meterOrderStatus.readTime;
                    }
                } catch (Exception ex) {
                    AppLog.error("ManualMeterReadingFragment", "Error getting MeterOrderStatus with readingId: " + readingId, ex);
                }
            }

            // Formatted with the application context so the app's date format applies.
            String displayDateTime = DateFormatter.formatDateTime(getActivity().getApplicationContext(), readingTime);
            readingDateView.setText(displayDateTime);
        }
        else {
            saveButton.setVisibility(View.GONE);
        }

        // Filters are installed after the stored values were written into the inputs.
        setDecimalFilters(decimalSeparator);

        return rootView;
    }

    /**
     * Produces at most one register, the actual valve status, whose value is the numeric code of
     * the selected ValveState with an empty unit.
     */
    private List<RegisterValue> buildValveValues(Date readTime) {

        List<RegisterValue> registerValues = new ArrayList<>();

        SpinnerItem selectedValveState = (SpinnerItem) valveSpinner.getSelectedItem();

        // The spinner item's value is the enum name, turned back into the enum to read its code.
        BigDecimal value = new BigDecimal(ValveState.valueOf(selectedValveState.getValue().toString()).code);

        // The consumption type is parsed to a MeterType and its name passed on, so a blank type
        // becomes Unknown and maps to UnknownDeviceType.
        final DeviceType deviceType = parseMeterType(parseConsumptionType(meter.consumptionType).name());

        String obisCode = ObisCodes.ActualValveStatus.extract(deviceType);

        // A device type with no valve status OBIS code gives an empty list, and the caller then
        // stores no registers.
        if (obisCode != null) {
            registerValues.add(createRegisterValue(value, obisCode, "", readTime));
        }

        return registerValues;
    }

    /**
     * Acts only when the register is the actual valve status for this device type; other registers
     * are ignored.
     */
    private void selectValveState(String obisCode, DeviceType meterType, ValveState valveState) {

        if (obisCode.equals(ObisCodes.ActualValveStatus.extract(meterType))) {

            int selection = 0;

            for (int i = 0; i < valveStates.size(); i++) {
                if (valveStates.get(i).getValue().toString().equals(valveState.name())) {
                    // Offset by one because adapter position 0 is the prompt. If no state matches,
                    // selection stays 0 and the prompt is shown.
                    selection = i + 1;
                    break;
                }
            }

            valveSpinner.setSelection(selection);
        }
    }

    /**
     * Walks every stored register and lets selectValveState pick out the valve status one.
     */
    private void applyValveStates(List<RegisterValue> readings, String consumptionType) {

        final DeviceType deviceType = parseMeterType(parseConsumptionType(meter.consumptionType).name());

        for (RegisterValue reading : readings) {
            // byteValueExact throws ArithmeticException for a value with a fractional part or
            // outside the byte range; onCreateView catches and logs that.
            final ValveState valveState = ValveState.fromCode(reading.value.byteValueExact());
            selectValveState(reading.obisCode, deviceType, valveState);
        }
    }

    /**
     * Fills each input and unit spinner from the stored registers. The device type decides which
     * OBIS code stands for which field, so registers stored under another device type match no
     * input.
     */
    private void applyRegisterValues(List<RegisterValue> readings, String consumptionType) {

        final DeviceType deviceType = parseMeterType(consumptionType);

        for (RegisterValue reading : readings) {
            setRegisterValue(reading.obisCode, deviceType, reading.value);
            setRegisterUnit(reading.obisCode, deviceType, reading.unit);
        }
    }

    /**
     * Maps an OBIS code to its input and writes the value with the locale separator. The first
     * matching code wins, and unknown codes leave every input untouched.
     */
    private void setRegisterValue(String obisCode, DeviceType deviceType, BigDecimal value) {

        if (obisCode.equals(ObisCodes.Volume1.extract(deviceType))) {
            volumeInput.setText(formatDecimal(value, decimalSeparator));
        }
        else if (obisCode.equals(ObisCodes.Energy1.extract(deviceType))) {
            energy1Input.setText(formatDecimal(value, decimalSeparator));
        }
        else if (obisCode.equals(ObisCodes.Energy3.extract(deviceType))) {
            energy3Input.setText(formatDecimal(value, decimalSeparator));
        }
        else if (obisCode.equals(ObisCodes.ActiveEnergyA14.extract(deviceType))) {
            energy14Input.setText(formatDecimal(value, decimalSeparator));
        }
        else if (obisCode.equals(ObisCodes.ActiveEnergyA23.extract(deviceType))) {
            energy23Input.setText(formatDecimal(value, decimalSeparator));
        }
        else if (obisCode.equals(ObisCodes.HourCounter.extract(deviceType))) {
            hourCounterInput.setText(formatDecimal(value, decimalSeparator));
        }
    }

    /**
     * Same OBIS routing as setRegisterValue, but selects the unit spinner entry equal to the
     * stored unit string.
     */
    private void setRegisterUnit(String obisCode, DeviceType deviceType, String unit) {

        if (obisCode.equals(ObisCodes.Volume1.extract(deviceType))) {
            volumeUnitSpinner.setSelection(indexOfString(unit, volumeUnits));
        }
        else if (obisCode.equals(ObisCodes.Energy1.extract(deviceType))) {
            energy1UnitSpinner.setSelection(indexOfString(unit, energyUnits));
        }
        else if (obisCode.equals(ObisCodes.Energy3.extract(deviceType))) {
            energy3UnitSpinner.setSelection(indexOfString(unit, energyUnits));
        }
        else if (obisCode.equals(ObisCodes.ActiveEnergyA14.extract(deviceType))) {
            energy14UnitSpinner.setSelection(indexOfString(unit, energyUnits));
        }
        else if (obisCode.equals(ObisCodes.ActiveEnergyA23.extract(deviceType))) {
            energy23UnitSpinner.setSelection(indexOfString(unit, energyUnits));
        }
        else if (obisCode.equals(ObisCodes.HourCounter.extract(deviceType))) {
            hourCounterUnitSpinner.setSelection(indexOfString(unit, hourCounterUnits));
        }
    }

    /**
     * Determines the model passed along with a pending reading.
     */
    private MeterModel getMeterModel(CachedMeter meter) {
        // First try the internal meter type, then fall back to the meter type name.
        MeterModel meterModel = MeterModelParser.parseModel(meter.internalMeterType);

        if (meterModel == MeterModel.Unknown && meter.meterType != null) {
            meterModel = MeterModelParser.parseModel(meter.meterType);
        }

        return meterModel;
    }

    /**
     * Builds one register per non-empty input, reading the unit from that input's spinner. Hidden
     * inputs that still hold text are included too.
     */
    private List<RegisterValue> collectEnteredValues(Date readTime) {

        List<RegisterValue> registerValues = new ArrayList<>();
        // The device type is taken from the meter's consumption type, and each OBIS code below
        // comes from it.
        DeviceType deviceType = parseMeterType(meter.consumptionType);

        if (!volumeInput.getText().toString().isEmpty()) {

            BigDecimal value = parseLocalizedDecimal(volumeInput.getText().toString(), decimalSeparator);
            // A single unparsable field aborts the whole collection, so either every entered value
            // is stored or none is.
            if (value == null) {
                return null;
            }
            String unit = volumeUnitSpinner.getSelectedItem().toString();
            String obisCode = ObisCodes.Volume1.extract(deviceType);

            // A register kind that has no OBIS code for this device type is skipped silently.
            if (obisCode != null) {
                registerValues.add(createRegisterValue(value, obisCode, unit, readTime));
            }
        }

        if (!energy1Input.getText().toString().isEmpty()) {
            BigDecimal value = parseLocalizedDecimal(energy1Input.getText().toString(), decimalSeparator);
            if (value == null) {
                return null;
            }
            String unit = energy1UnitSpinner.getSelectedItem().toString();
            String obisCode = ObisCodes.Energy1.extract(deviceType);

            if (obisCode != null) {
                registerValues.add(createRegisterValue(value, obisCode, unit, readTime));
            }
        }

        if (!energy3Input.getText().toString().isEmpty()) {
            BigDecimal value = parseLocalizedDecimal(energy3Input.getText().toString(), decimalSeparator);
            if (value == null) {
                return null;
            }
            String unit = energy3UnitSpinner.getSelectedItem().toString();
            String obisCode = ObisCodes.Energy3.extract(deviceType);

            if (obisCode != null) {
                registerValues.add(createRegisterValue(value, obisCode, unit, readTime));
            }
        }

        if (!energy14Input.getText().toString().isEmpty()) {
            BigDecimal value = parseLocalizedDecimal(energy14Input.getText().toString(), decimalSeparator);
            if (value == null) {
                return null;
            }
            String unit = energy14UnitSpinner.getSelectedItem().toString();
            String obisCode = ObisCodes.ActiveEnergyA14.extract(deviceType);

            if (obisCode != null) {
                registerValues.add(createRegisterValue(value, obisCode, unit, readTime));
            }
        }

        if (!energy23Input.getText().toString().isEmpty()) {
            BigDecimal value = parseLocalizedDecimal(energy23Input.getText().toString(), decimalSeparator);
            if (value == null) {
                return null;
            }
            String unit = energy23UnitSpinner.getSelectedItem().toString();
            String obisCode = ObisCodes.ActiveEnergyA23.extract(deviceType);

            if (obisCode != null) {
                registerValues.add(createRegisterValue(value, obisCode, unit, readTime));
            }
        }

        if (!hourCounterInput.getText().toString().isEmpty()) {
            BigDecimal value = parseLocalizedDecimal(hourCounterInput.getText().toString(), decimalSeparator);
            if (value == null) {
                return null;
            }
            String unit = hourCounterUnitSpinner.getSelectedItem().toString();
            String obisCode = ObisCodes.HourCounter.extract(deviceType);

            if (obisCode != null) {
                registerValues.add(createRegisterValue(value, obisCode, unit, readTime));
            }
        }

        return registerValues;
    }

    /**
     * Stores the value both as a BigDecimal and split into digits and exponent, with the same unit
     * as the origin unit.
     */
    private RegisterValue createRegisterValue(BigDecimal value, String obisCode, String unit, Date readTime) {
        RegisterValue registerValue = new RegisterValue();
        registerValue.value = value;
        registerValue.obisCode = obisCode;
        registerValue.unit = unit;
        registerValue.originUnit = unit;
        // Example: 12.50 has unscaled value 1250 and scale 2, so originValue is "1250" and
        // originScale is -2, meaning 1250 × 10^-2.
        registerValue.originScale = value.scale() * -1;
        registerValue.originValue = value.unscaledValue().toString();
        registerValue.readTime = DateUtils.formatTimestamp(readTime);
        return registerValue;
    }

    /**
     * Every input gets the separator filter plus a 15-character limit.
     */
    private void setDecimalFilters(final char separator) {
        // Set a filter for each value input
        volumeInput.setFilters(new InputFilter[] {createDecimalFilter(separator, volumeInput), new InputFilter.LengthFilter(15) });
        energy1Input.setFilters(new InputFilter[] {createDecimalFilter(separator, energy1Input), new InputFilter.LengthFilter(15) });
        energy3Input.setFilters(new InputFilter[] {createDecimalFilter(separator, energy3Input), new InputFilter.LengthFilter(15) });
        energy14Input.setFilters(new InputFilter[] {createDecimalFilter(separator, energy14Input), new InputFilter.LengthFilter(15) });
        energy23Input.setFilters(new InputFilter[] {createDecimalFilter(separator, energy23Input), new InputFilter.LengthFilter(15) });
        hourCounterInput.setFilters(new InputFilter[] {createDecimalFilter(separator, hourCounterInput), new InputFilter.LengthFilter(15) });
    }

    /**
     * Accepts '.' or ',' typed on their own and rewrites either of them to the locale separator,
     * but only once per value and never as the first character.
     */
    private InputFilter createDecimalFilter(final char separator, final EditText input) {
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // The checks compare the whole inserted text, so they apply only when exactly one
                // separator character is typed.
                boolean validDecimalPoint = source.equals(String.valueOf(decimalPoint));
                boolean validGroupingSeparator = source.equals(String.valueOf(groupingSeparator));
                boolean validAppendString = validDecimalPoint || validGroupingSeparator;
                // Pasted or replaced text of more than one character is checked separately for
                // repeated separators.
                boolean validAppendFullString = source.length() > 1;

                if (validAppendString) {
                    String currentValue = input.getText().toString();

                    // Example with separator ',': typing '.' after "12" gives "12,"; typing ','
                    // after "12,5" or into an empty field is rejected.
                    if (currentValue.isEmpty() || currentValue.contains(String.valueOf(groupingSeparator))
                            || currentValue.contains(String.valueOf(decimalPoint))) {
                        // This is not a correct number format, so the characters are not accepted
                        return "";
                    }
                    else {
                        // This is fine, since there is not already a comma or a decimal point in the value
                        return String.valueOf(separator);
                    }
                } else if (validAppendFullString && TextUtils2.countChar(separator, source) > 1) {
                    // This is not a correct number format, so the characters are not accepted
                    return "";
                }
                return null; // Accept the input unchanged
            }
        };
    }

    /**
     * Parses with the default locale's number format, only swapping in the given decimal
     * separator, and returns a BigDecimal so no precision is lost to double.
     */
    private BigDecimal parseLocalizedDecimal(String value, char separator) {
        DecimalFormatSymbols symbol = new DecimalFormatSymbols();
        symbol.setDecimalSeparator(separator);

        final DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());
        df.setDecimalFormatSymbols(symbol);
        // Without this flag DecimalFormat would return a Long or Double and the cast would fail.
        df.setParseBigDecimal(true);
        try {
            // parseObject(String) fails only when nothing at the start of the text parses;
            // trailing characters after a valid prefix are ignored. Example with ',': "12,5" gives
            // 12.5.
            return (BigDecimal) df.parseObject(value);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Text that does not parse gives null after the stack trace is printed, so the reading is
        // not saved.
        return null;
    }

    /**
     * Turns a stored BigDecimal back into input text using the locale separator, for example 12.5
     * with ',' becomes "12,5".
     */
    private String formatDecimal(BigDecimal value, char separator) {

        String stringValue = value.toString();

        // Replace comma (',') in value if it is different from the separator filter.
        if (value.toString().contains(String.valueOf(groupingSeparator)) && separator != groupingSeparator) {
            if (value.toString().contains(String.valueOf(groupingSeparator))) {
                // Replace comma with decimal separator
                return stringValue.replace(groupingSeparator, separator);
            }
        }
        // Replace decimal point in value if it is different from the separator filter.
        if (value.toString().contains(String.valueOf(decimalPoint)) && separator != decimalPoint) {
            if (value.toString().contains(String.valueOf(decimalPoint))) {
                // Replace decimal point with decimal separator
                stringValue = stringValue.replace(decimalPoint, separator);
            }
        }

        return stringValue;
    }

    /**
     * Exact, case-sensitive match against the unit arrays; returns -1 for null or no match.
     */
    private int indexOfString(String stringValue, String[] stringArray) {
        if (stringValue == null) {
            return -1;
        }

        for (int i=0; i<stringArray.length; i++) {
            if (stringValue.equals(stringArray[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A blank type is Unknown; any other text is passed to MeterType.valueOf, which throws for a
     * name that is not a MeterType constant.
     */
    private static MeterType parseConsumptionType(String consumptionType) {

        if (TextUtils2.isNullOrBlank(consumptionType)) {
            return unknownConsumptionType;
        }

        MeterType result = MeterType.valueOf(consumptionType);

        return result == null ? unknownConsumptionType : result;
    }

    /**
     * Expects a MeterType name, not a device name, and maps it onto the telegram DeviceType that
     * OBIS code extraction needs.
     */
    private static DeviceType parseMeterType(String consumptionType) {

        if (TextUtils2.isNullOrBlank(consumptionType)) {
            return unknownMeterType;
        }

        // Example: "VolumeCold" maps to ColdWaterMeter. Unknown, and any other type without a
        // case, falls through to UnknownDeviceType.
        MeterType meterType = MeterType.valueOf(consumptionType);

        switch (meterType) {
            case Heat:
                return DeviceType.HeatMeter;

            case Cooling:
                return DeviceType.CoolingMeterInlet;

            case HeatCooling:
                return DeviceType.CombinedHeatCoolingMeter;

            case VolumeHeat:
                return DeviceType.HotWaterMeter;

            case VolumeCold:
                return DeviceType.ColdWaterMeter;

            case Electricity:
                return DeviceType.ElectricityMeter;

            case Pressure:
                return DeviceType.PressureMeter;

            default:
                return unknownMeterType;
        }
    }

    /**
     * Fills a spinner with the given labels through the shared helper and starts it at the first
     * entry.
     */
    private void setupUnitSpinner(Spinner unitSpinner, String[] unitList) {

        UiUtils.setupSpinner(
                getActivity(),
                unitSpinner,
                Arrays.asList(unitList),
                null,
                R.layout.spinner_item,
                R.layout.spinner_dropdown_item
        );

        // restoreUnitSelections and stored readings may change this starting selection afterwards.
        unitSpinner.setSelection(0);

        // Touching any spinner closes the keyboard; returning false lets the spinner still handle
        // the touch and open.
        unitSpinner.setOnTouchListener((v, event) -> {
            hideKeyboard();
            return false;
        });
    }

    /**
     * Shows only the register rows that belong to the meter type, then sets which input ends
     * keyboard entry.
     */
    private void updateFieldVisibility(MeterType meterType) {

        // Every water, heat and cooling type has a volume register; Electricity and Unknown do
        // not.
        if (meterType.equals(MeterType.Heat) || meterType.equals(MeterType.Cooling) || meterType.equals(MeterType.HeatCooling)
                || meterType.equals(MeterType.VolumeHeat) || meterType.equals(MeterType.VolumeCold)) {
            volumeLayout.setVisibility(View.VISIBLE);
        }
        else {
            volumeLayout.setVisibility(View.GONE);
        }

        // Example: HeatCooling shows volume, energy1 and energy3; Heat shows volume and energy1;
        // Cooling shows volume and energy3.
        if (meterType.equals(MeterType.Heat) || meterType.equals(MeterType.HeatCooling)) {
            energy1Layout.setVisibility(View.VISIBLE);
        }
        else {
            energy1Layout.setVisibility(View.GONE);
        }

        if (meterType.equals(MeterType.Cooling) || meterType.equals(MeterType.HeatCooling)) {
            energy3Layout.setVisibility(View.VISIBLE);
        }
        else {
            energy3Layout.setVisibility(View.GONE);
        }

        // Electricity shows only the two active energy registers.
        if (meterType.equals(MeterType.Electricity)) {
            energy14Layout.setVisibility(View.VISIBLE);
            energy23Layout.setVisibility(View.VISIBLE);
        }
        else {
            energy14Layout.setVisibility(View.GONE);
            energy23Layout.setVisibility(View.GONE);
        }

        // Unknown hides the hour counter even when the flag is set, so an Unknown type shows no
        // input rows at all.
        if (showHourCounter && !meterType.equals(MeterType.Unknown)) {
            hourCounterLayout.setVisibility(View.VISIBLE);
        }
        else {
            hourCounterLayout.setVisibility(View.GONE);
        }

        // The two arrays are parallel, so index i of the layouts must hold input i. Their order is
        // the order in which entries are checked for the last visible one.
        updateImeOptions(
                new LinearLayout[]{
                        energy1Layout,
                        energy3Layout,
                        volumeLayout,
                        energy14Layout,
                        energy23Layout,
                        hourCounterLayout},
                new EditText[]{
                        energy1Input,
                        energy3Input,
                        volumeInput,
                        energy14Input,
                        energy23Input,
                        hourCounterInput});
    }

    /**
     * Makes every input offer Next, then gives the last visible one Done so the keyboard finishes
     * on it.
     */
    private static void updateImeOptions(LinearLayout[] editTextLayouts, EditText[] editTextInputs) {

        for (EditText editText : editTextInputs) {
            editText.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        }

        // The last visible input finishes the entry
        for (int i = editTextLayouts.length - 1; i >= 0; i--) {
            // Example: Heat without hour counter shows energy1 and volume; scanning backwards,
            // volume (index 2) is the first visible layout, so volumeInput gets Done.
            if (editTextLayouts[i].getVisibility() == View.VISIBLE) {
                editTextInputs[i].setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                break;
            }
        }
    }

    /**
     * Logs one analytics event whose single attribute repeats the event name with the given mode
     * text.
     */
    private void logManualReadingEvent(String mode) {
        final HashMap<String, String> eventAttributes = new HashMap<>();
        eventAttributes.put("Manual reading event", mode);
        analytics.logEvent("Manual reading event", eventAttributes);
    }

    /**
     * Attaches the values to the meter's order status and announces them to the order's manual
     * reading provider.
     */
    private void saveManualValues(List<RegisterValue> registerValues, Date readTime) {

        ManualReadingProvider readingProvider = orderManager.manualReadingProvider;

        OrderMeter orderMeter = findSelectedMeter();
        // Returns without effect when the meter is no longer part of the active order.
        if (orderMeter == null) {
            return;
        }

        // This local status belongs to the order meter, not the one loaded through readingId; it
        // is marked manual and stamped with the shared read time.
        MeterOrderStatus meterOrderStatus = orderMeter.getStatus();
        meterOrderStatus.isManual = true;
        meterOrderStatus.readTime = readTime;

        // Every register is linked to that status before the pending reading is built.
        for (RegisterValue item: registerValues) {
            item.meterOrderStatus = meterOrderStatus;
        }

        // The pending reading carries the order meter, the model from getMeterModel, the meter's
        // manufacturer device and the registers.
        PendingMeterReading pendingMeterReading = new PendingMeterReading(
                orderMeter,
                getMeterModel(meter),
                orderMeter.getManufacturerDevice(),
                registerValues,
                readTime);

        readingProvider.notifyMeterRead(pendingMeterReading);
    }

    /**
     * Resolves the listener, preferring the host context, and fails fast when neither the context
     * nor the parent fragment implements StatusListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Make sure that container activity implement the callback interface
        if (context instanceof StatusListener) {
            listener = (StatusListener) context;
        } else {
            // A fragment placed directly in an activity that lacks the interface has no other
            // candidate, so attaching fails here.
            if (getParentFragment() == null) {
                throw new RuntimeException(context.toString() + " must implement ManualMeterReadingListener");
            }
            if (getParentFragment() instanceof StatusListener) {
                listener = (StatusListener) getParentFragment();
            }
            else {
                throw new RuntimeException(getParentFragment().toString() + " must implement ManualMeterReadingListener");
            }
        }
    }
}
