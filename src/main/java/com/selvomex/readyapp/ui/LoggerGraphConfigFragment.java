/*
 * Collects the settings for a logger graph and writes them straight into the presenter's graph
 * config object: start and end date and time, logger type, up to two registers, a same-units flag
 * and a period type. onCreate injects the presenter, onCreateView seeds the two calendars and
 * wires the views, and onActivityCreated asks the presenter to load the config or display the
 * graph. Between onResume and onPause the fragment is the presenter's data listener, and its
 * callbacks refresh the spinner, the register summary and the progress item. Date and time pickers
 * are dialog fragments found by tag, so only one opens at a time and a restored one is hooked back
 * to the calendars. Register choice goes through RegisterSelectActivity, and the result is matched
 * back to the available registers by code.
 */
package com.selvomex.readyapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.LoggerType;
import com.selvomex.readyapp.logger.LoggerGraphConfig;
import com.selvomex.readyapp.logger.LoggerContract;
import com.selvomex.readyapp.ui.RegisterSelectActivity.SelectableItem;
import com.selvomex.readyapp.ui.dialog.DatePickerDialogFragment;
import com.selvomex.readyapp.ui.dialog.TimePickerFragment;
import com.selvomex.readyapp.util.UiUtils;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.util.RegisterFormatter.RegisterDescriptor;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.inject.Inject;

import app.util.AppLog;

/**
 * A simple {@link Fragment} subclass.
 */
public class LoggerGraphConfigFragment extends Fragment implements LoggerContract.DataListener {

    /**
     * A fixed 24-hour pattern is used for both time views, while the date views use the device's
     * date format.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");
    private TextView startDateView;
    private TextView startTimeView;
    private TextView endDateView;
    private TextView endTimeView;
    private Spinner loggerTypeSpinner;
    private TextView selectedRegistersView;
    private LinearLayout startDateTimeLayout;
    private LinearLayout endDateTimeLayout;
    private LinearLayout selectRegistersLayout;
    private CheckBox sameUnitsCheckBox;
    private Button updateButton;

    /**
     * Injected in onCreate; onCreateView and nearly every handler read and write
     * presenter.getGraphConfig(), so injection has to happen first.
     */
    @Inject LoggerContract presenter;
    @Inject
    PersistenceManager repository;

    /**
     * Set once in onCreateView, from saved state under "mCachedMeter" or from the arguments under
     * "cached_meter", saved again in onSaveInstanceState, and handed to the presenter's load,
     * display, reset and showLoading calls.
     */
    private CachedMeter cachedMeter;
    /**
     * Stays null until onCreateOptionsMenu runs, so onLoadingChanged checks it before use.
     */
    private MenuItem progressMenuItem;
    /**
     * Working copies of the chosen range; update*DateTimeDisplay copies them into the config's
     * startDate and endDate as epoch milliseconds.
     */
    private GregorianCalendar startCalendar = new GregorianCalendar();
    private GregorianCalendar endCalendar = new GregorianCalendar();

    /**
     * Refilled on every spinner refresh with LoggerType.name() values; the spinner listener turns
     * the selected string back into a LoggerType with valueOf, so the two must stay in step.
     */
    private ArrayList<String> loggerTypeNames = new ArrayList<>();

    /**
     * Without this flag the fragment's onCreateOptionsMenu is not called.
     */
    public LoggerGraphConfigFragment() {
        this.setHasOptionsMenu(true);
    }

    /**
     * Snaps only the time of day, leaving dates and milliseconds alone: start 14 Feb 10:37 becomes
     * 14 Feb 00:00:00, and end 14 Mar 10:37 becomes 14 Mar 23:59:59.
     */
    private void setDefaultTimeRange() {
        this.startCalendar.set(Calendar.HOUR_OF_DAY, 0);
        this.startCalendar.set(Calendar.MINUTE, 0);
        this.startCalendar.set(Calendar.SECOND, 0);
        this.endCalendar.set(Calendar.HOUR_OF_DAY, 23);
        this.endCalendar.set(Calendar.MINUTE, 59);
        this.endCalendar.set(Calendar.SECOND, 59);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The inject call fills presenter and repository from the App's graph.
        super.onCreate(savedInstanceState);
        ((App) getActivity().getApplicationContext()).getAppDatabase().inject(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // onCreateView reads this same key back when the fragment is recreated and cachedMeter is
        // still null.
        outState.putSerializable("mCachedMeter", this.cachedMeter);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // On first creation the presenter gets loadGraphConfig, and after a state restore it gets
        // displayGraph. Both receive cachedMeter, which onCreateView has already filled by this
        // point.
        if (savedInstanceState == null) {
            this.presenter.loadGraphConfig(this.cachedMeter);
        } else {
            this.presenter.displayGraph(this.cachedMeter);
        }
    }

    /**
     * Called by the presenter only while this fragment is its data listener.
     */
    @Override
    public void onLoggerTypesChanged() {
        this.updateLoggerTypeSpinner();
    }

    @Override
    public void onRegistersChanged() {
        // The button state depends on selectedRegisters, so it is refreshed together with the
        // summary.
        this.updateRegistersSummary();
        this.updateButtonState();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_graph_config, menu);

        this.progressMenuItem = menu.findItem(R.id.miActionProgress);
        // The item may be missing from the inflated menu. Later visibility changes come through
        // onLoadingChanged.
        if (this.progressMenuItem != null)
            this.progressMenuItem.setVisible(presenter.isEmpty());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here stops presenter callbacks from touching the views while paused;
        // onResume registers again and redraws everything to catch up on changes made meanwhile.
        this.presenter.setDataListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.presenter.setDataListener(this);

        // Besides updating the text, the two display calls write startDate and endDate into the
        // config.
        this.updateStartDateTimeDisplay();
        this.updateEndDateTimeDisplay();
        this.updateLoggerTypeSpinner();
        this.updateRegistersSummary();
        this.updateButtonState();
    }

    /**
     * Used for new dialogs and for ones restored by reattachDialogListeners, so the maximum date
     * always comes from the current endCalendar and a start day after the end cannot be picked.
     */
    private void attachStartDatePicker(DatePickerDialogFragment picker) {
        picker.setMaxDate(this.endCalendar.getTimeInMillis());
        picker.setListener(new DatePickerDialogFragment.DateSetCallback() {
            @Override
            public void onDateSelected(GregorianCalendar date) {
                // Only the year, month and day are copied, so the start time of day is kept until
                // adjustStartTime snaps it for the logger type.
                startCalendar.set(Calendar.YEAR, date.get(Calendar.YEAR));
                startCalendar.set(Calendar.MONTH, date.get(Calendar.MONTH));
                startCalendar.set(Calendar.DATE, date.get(Calendar.DATE));

                adjustStartTime();
                updateStartDateTimeDisplay();
            }
        });
    }

    /**
     * Preloads the picker with the current start time; startTimeClickListener relies on this
     * rather than calling setTime itself.
     */
    private void attachStartTimePicker(TimePickerFragment picker) {
        picker.setTime(this.startCalendar);
        picker.setListener(new TimePickerFragment.TimeSetListener() {
            @Override
            public void onTimeSet(GregorianCalendar time) {
                // Only hour and minute come from the picker; seconds are set by adjustStartTime,
                // or left as they were for other logger types.
                startCalendar.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
                startCalendar.set(Calendar.MINUTE, time.get(Calendar.MINUTE));

                adjustStartTime();
                updateStartDateTimeDisplay();
            }
        });
    }

    /**
     * Limits the end date to the range from the start day up to today.
     */
    private void attachEndDatePicker(DatePickerDialogFragment picker) {
        final GregorianCalendar high = new GregorianCalendar();
        high.set(Calendar.HOUR_OF_DAY, 23);
        high.set(Calendar.MINUTE, 59);
        high.set(Calendar.SECOND, 59);

        // high is today at 23:59:59, so no future day can be chosen as the end date.
        picker.setMaxDate(high.getTimeInMillis());

        // low is a copy of startCalendar, so these three sets leave the chosen start time as it is.
        final GregorianCalendar low = (GregorianCalendar) this.startCalendar.clone();
        low.set(Calendar.HOUR_OF_DAY, 0);
        low.set(Calendar.MINUTE, 0);
        low.set(Calendar.SECOND, 0);

        // Using midnight of the start day lets the end fall on the same day as the start; for a
        // start of 3 Jan 08:15 the minimum is 3 Jan 00:00:00.
        picker.setMinDate(low.getTimeInMillis());

        picker.setListener(new DatePickerDialogFragment.DateSetCallback() {
            @Override
            public void onDateSelected(GregorianCalendar date) {
                endCalendar.set(Calendar.YEAR, date.get(Calendar.YEAR));
                endCalendar.set(Calendar.MONTH, date.get(Calendar.MONTH));
                endCalendar.set(Calendar.DATE, date.get(Calendar.DATE));

                adjustEndTime();
                updateEndDateTimeDisplay();
            }
        });
    }

    /**
     * Unlike the start time picker, setTime is not called here; endTimeClickListener calls it for
     * new dialogs, so reattaching a restored dialog does not reset its time.
     */
    private void attachEndTimePicker(TimePickerFragment picker) {
        picker.setListener(new TimePickerFragment.TimeSetListener() {
            @Override
            public void onTimeSet(GregorianCalendar time) {
                endCalendar.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
                endCalendar.set(Calendar.MINUTE, time.get(Calendar.MINUTE));

                adjustEndTime();
                updateEndDateTimeDisplay();
            }
        });
    }

    /**
     * True when any of the four tagged picker dialogs is held by the fragment manager; the click
     * listeners use it so a second tap, say on both the icon and the text, does not open another
     * picker.
     */
    private boolean isPickerDialogShowing() {
        return
                getFragmentManager().findFragmentByTag("START_DATE_DIALOG_TAG") != null ||
                getFragmentManager().findFragmentByTag("START_TIME_DIALOG_TAG") != null ||
                getFragmentManager().findFragmentByTag("END_DATE_DIALOG_TAG") != null ||
                getFragmentManager().findFragmentByTag("END_TIME_DIALOG_TAG") != null;
    }

    /**
     * Called from onCreateView after a state restore to point a shown picker dialog's listener at
     * this fragment's calendars. It stops at the first tag found, because the click guard lets
     * only one picker exist at a time.
     */
    private void reattachDialogListeners() {
        Fragment f = getFragmentManager().findFragmentByTag("START_DATE_DIALOG_TAG");
        if (f != null) {
            DatePickerDialogFragment dpdf = (DatePickerDialogFragment) f;
            this.attachStartDatePicker(dpdf);
            return;
        }

        f = getFragmentManager().findFragmentByTag("START_TIME_DIALOG_TAG");
        if (f != null) {
            TimePickerFragment tpf = (TimePickerFragment) f;
            this.attachStartTimePicker(tpf);
            return;
        }

        f = getFragmentManager().findFragmentByTag("END_DATE_DIALOG_TAG");
        if (f != null) {
            DatePickerDialogFragment dpdf = (DatePickerDialogFragment) f;
            this.attachEndDatePicker(dpdf);
            return;
        }

        f = getFragmentManager().findFragmentByTag("END_TIME_DIALOG_TAG");
        if (f != null) {
            TimePickerFragment tpf = (TimePickerFragment) f;
            this.attachEndTimePicker(tpf);
            return;
        }
    }

    /**
     * Set on the register layout and, once a logger type is selected, on the summary text view
     * too.
     */
    private View.OnClickListener selectRegistersClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openRegisterSelector();
        }
    };

    /**
     * The tag strings used here also appear in isPickerDialogShowing and reattachDialogListeners,
     * and a changed tag must be changed in all three.
     */
    private View.OnClickListener startDateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isPickerDialogShowing()) {
                DatePickerDialogFragment dpdf = new DatePickerDialogFragment();
                // Opens the dialog on the current start date; attachStartDatePicker then sets its
                // upper limit and listener.
                dpdf.setDate(startCalendar);

                attachStartDatePicker(dpdf);

                dpdf.show(getFragmentManager(), "START_DATE_DIALOG_TAG");
            } else {
                AppLog.logInfo("LoggerGraphConfigFragme", "Double datePicker prevented!");
            }
        }
    };

    /**
     * No setTime call here, since attachStartTimePicker preloads the start time.
     */
    private View.OnClickListener startTimeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isPickerDialogShowing()) {
                TimePickerFragment dpdf = new TimePickerFragment();
                attachStartTimePicker(dpdf);
                dpdf.show(getFragmentManager(), "START_TIME_DIALOG_TAG");
            } else {
                AppLog.logInfo("LoggerGraphConfigFragme", "Double datePicker prevented!");
            }
        }
    };

    private View.OnClickListener endDateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isPickerDialogShowing()) {
                DatePickerDialogFragment dpdf = new DatePickerDialogFragment();
                // Opens the dialog on the current end date before the minimum and maximum are set.
                dpdf.setDate(endCalendar);
                attachEndDatePicker(dpdf);

                dpdf.show(getFragmentManager(), "END_DATE_DIALOG_TAG");
            } else {
                AppLog.logInfo("LoggerGraphConfigFragme", "Double datePicker prevented!");
            }
        }
    };

    private View.OnClickListener endTimeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isPickerDialogShowing()) {
                TimePickerFragment dpdf = new TimePickerFragment();
                // The end time picker gets its starting time here because attachEndTimePicker does
                // not set it.
                dpdf.setTime(endCalendar);
                attachEndTimePicker(dpdf);

                dpdf.show(getFragmentManager(), "END_TIME_DIALOG_TAG");
            } else {
                AppLog.logInfo("LoggerGraphConfigFragme", "Double datePicker prevented!");
            }
        }
    };

    /**
     * Day, month and year loggers move the start to midnight; hour and both minute loggers keep
     * the picked hour and minute but zero the seconds; any other type, or none, leaves the
     * calendar as it is. With DayLogger a start of 14:25 becomes 00:00:00, and with MinuteLogger1
     * it becomes 14:25:00.
     */
    private void adjustStartTime() {
        if (this.presenter.getGraphConfig().selectedLoggerType == LoggerType.DayLogger ||
                this.presenter.getGraphConfig().selectedLoggerType == LoggerType.MonthLogger ||
                this.presenter.getGraphConfig().selectedLoggerType == LoggerType.YearLogger) {
            this.startCalendar.set(Calendar.HOUR_OF_DAY, 0);
            this.startCalendar.set(Calendar.MINUTE, 0);
            this.startCalendar.set(Calendar.SECOND, 0);
        } else if (this.presenter.getGraphConfig().selectedLoggerType == LoggerType.HourLogger ||
                this.presenter.getGraphConfig().selectedLoggerType == LoggerType.MinuteLogger1 ||
                this.presenter.getGraphConfig().selectedLoggerType == LoggerType.MinuteLogger2) {
            this.startCalendar.set(Calendar.SECOND, 0);
        }
    }

    /**
     * Mirrors adjustStartTime for the end: day, month and year loggers move it to 23:59:59, and
     * hour and minute loggers keep hour and minute with the seconds at 59, so an end of 09:40
     * becomes 09:40:59.
     */
    private void adjustEndTime() {
        if (this.presenter.getGraphConfig().selectedLoggerType == LoggerType.DayLogger ||
                this.presenter.getGraphConfig().selectedLoggerType == LoggerType.MonthLogger ||
                this.presenter.getGraphConfig().selectedLoggerType == LoggerType.YearLogger) {
            this.endCalendar.set(Calendar.HOUR_OF_DAY, 23);
            this.endCalendar.set(Calendar.MINUTE, 59);
            this.endCalendar.set(Calendar.SECOND, 59);
        } else if (this.presenter.getGraphConfig().selectedLoggerType == LoggerType.HourLogger ||
                this.presenter.getGraphConfig().selectedLoggerType == LoggerType.MinuteLogger1 ||
                this.presenter.getGraphConfig().selectedLoggerType == LoggerType.MinuteLogger2) {
            this.endCalendar.set(Calendar.SECOND, 59);
        }
    }

    /**
     * Both time rows are shown only while the config's loaded flag is set; this runs at view
     * creation and after each spinner selection.
     */
    private void updateTimeRowVisibility() {
        if (!this.presenter.getGraphConfig().loaded) {
            this.startDateTimeLayout.setVisibility(View.GONE);
            this.endDateTimeLayout.setVisibility(View.GONE);
        } else {
            this.startDateTimeLayout.setVisibility(View.VISIBLE);
            this.endDateTimeLayout.setVisibility(View.VISIBLE);
        }
    }

    private void openRegisterSelector() {

        // While the presenter reports empty, the selector does not open.
        if (this.presenter.isEmpty())
            return;

        ArrayList<SelectableItem> selectableItems = new ArrayList<>();
        // Each available register becomes one item, with its code as title and label as subtitle,
        // and is marked selected when a register with an equal code is already selected.
        for (RegisterDescriptor item : this.presenter.getGraphConfig().availableObisValuePresentations) {
            SelectableItem selectableItem = new SelectableItem();
            selectableItem.title = item.code;
            selectableItem.subtitle = item.label;

            // Figure out if this register is already selected
            for (RegisterDescriptor selectedItem : this.presenter.getGraphConfig().selectedRegisters) {
                if (selectedItem.code.equals(item.code)) {
                    selectableItem.selected = true;
                    break;
                }
            }
            selectableItems.add(selectableItem);
        }

        String titleFormatStr = getString(R.string.select_max_x_registers);
        // The title's number and the limit passed below are both 2 and have to be changed
        // together; request code 1 is checked again in onActivityResult.
        String title = String.format(titleFormatStr, Integer.valueOf(2));
        Intent intent = RegisterSelectActivity.createIntentWithLimit(getContext(), title, 2, selectableItems);
        startActivityForResult(intent, 1);

    }

    /**
     * Rebuilds selectedRegisters from the returned items by matching each item's title against the
     * available codes. Titles with no matching code add nothing, and a code shared by two
     * available registers adds both.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {

            ArrayList<SelectableItem> selectableItems = data.getParcelableArrayListExtra("extra_object_list");

            if (selectableItems != null) {
                // The old selection is cleared only when a list came back, so a missing list
                // leaves the previous selection in place.
                this.presenter.getGraphConfig().selectedRegisters.clear();
                for (SelectableItem item : selectableItems) {
                    // Find the matching register among the available ones
                    for (RegisterDescriptor regInfo : this.presenter.getGraphConfig().availableObisValuePresentations) {
                        if (regInfo.code.equals(item.title))
                            this.presenter.getGraphConfig().selectedRegisters.add(regInfo);
                    }
                }
                // Only the summary is refreshed here; the update button's state is refreshed by
                // onResume, which runs when returning from the activity.
                updateRegistersSummary();
            } else {
                AppLog.logVerbose("LoggerGraphConfigFragme", "No data received from SelectRegisters Activity");
            }
        }
    }

    /**
     * Presenter callback; before the menu exists there is no item to show or hide.
     */
    @Override
    public void onLoadingChanged(boolean loading) {
        if (this.progressMenuItem != null)
            this.progressMenuItem.setVisible(loading);
    }

    private void updateStartDateTimeDisplay() {
        if (isAdded()) {
            // The date pattern comes from the device's date settings, so the same day may read
            // differently on another device.
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity().getApplicationContext());
            this.startDateView.setText(dateFormat.format(this.startCalendar.getTime()));
            this.startTimeView.setText(TIME_FORMAT.format(this.startCalendar.getTime()));

            // The display and the config's startDate, in epoch milliseconds, are updated together.
            // Both are skipped while isAdded() is false.
            this.presenter.getGraphConfig().startDate = this.startCalendar.getTime().getTime();
        }
    }

    private void updateEndDateTimeDisplay() {
        if (isAdded()) {
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity().getApplicationContext());
            this.endDateView.setText(dateFormat.format(this.endCalendar.getTime()));
            this.endTimeView.setText(TIME_FORMAT.format(this.endCalendar.getTime()));


            // The config's endDate is updated together with the display, under the same isAdded() guard
            // as the start.
            this.presenter.getGraphConfig().endDate = this.endCalendar.getTime().getTime();
        }
    }

    /**
     * Does nothing until the spinner exists and the config has both a list of types and a selected
     * one, since onResume may call this before the presenter has loaded them.
     */
    private void updateLoggerTypeSpinner() {
        if (this.loggerTypeSpinner != null && this.presenter.getGraphConfig().availableLoggerTypes != null && this.presenter.getGraphConfig().selectedLoggerType != null) {

            this.loggerTypeNames.clear();
            for (LoggerType item : this.presenter.getGraphConfig().availableLoggerTypes) {
                this.loggerTypeNames.add(item.name());
            }

            // With two or more types the spinner is active; with zero or one it is shown with the
            // disabled item layout and cannot be opened.
            if (this.loggerTypeNames.size() > 1) {
                // We have multiple logger types to choose among
                UiUtils.setupSpinner(
                        getActivity(),
                        this.loggerTypeSpinner,
                        this.loggerTypeNames,
                        this.presenter.getGraphConfig().selectedLoggerType.toString(),
                        R.layout.spinner_item,
                        R.layout.spinner_dropdown_item);

                this.loggerTypeSpinner.setEnabled(true);
                this.loggerTypeSpinner.setClickable(true);

            } else {
                // only one logger type to choose among
                UiUtils.setupSpinner(
                        getActivity(),
                        this.loggerTypeSpinner,
                        this.loggerTypeNames,
                        this.presenter.getGraphConfig().selectedLoggerType.toString(),
                        R.layout.spinner_item_disabled,
                        R.layout.spinner_dropdown_item);

                this.loggerTypeSpinner.setEnabled(false);
                this.loggerTypeSpinner.setClickable(false);
            }
        }
    }

    /**
     * One to three registers show their labels joined by ", ", with indexOf keeping a comma off
     * the last one. Zero or more than three show a count instead: the singular text for 0, the
     * plural text from 2 up, so 5 gives the plural text formatted with 5.
     */
    private void updateRegistersSummary() {
        int count = this.presenter.getGraphConfig().selectedRegisters.size();

        if (this.presenter.getGraphConfig().selectedRegisters != null) {
            if (count > 0 && count <= 3) {
                StringBuilder builder = new StringBuilder();
                for (RegisterDescriptor logicalRegInfo : this.presenter.getGraphConfig().selectedRegisters) {
                    builder.append(logicalRegInfo.label);
                    if (this.presenter.getGraphConfig().selectedRegisters.indexOf(logicalRegInfo) < count - 1) {
                        builder.append(", ");
                    }
                }
                selectedRegistersView.setText(builder.toString());
            } else {
                String formatStr;
                if (count < 2) {
                    formatStr = getContext().getString(R.string.x_register_selected);
                } else {
                    formatStr = getContext().getString(R.string.x_registers_selected);
                }

                selectedRegistersView.setText(String.format(formatStr, count));
            }
        }

        // Only the first two registers are compared, matching the selector's limit of two; the
        // same-units check box is shown when their units are equal and hidden when they differ or
        // fewer than two are selected.
        if (count > 1) {
            if (this.presenter.getGraphConfig().selectedRegisters.get(0).unit.equals(
                    this.presenter.getGraphConfig().selectedRegisters.get(1).unit)) {
                this.sameUnitsCheckBox.setVisibility(View.VISIBLE);
            } else {
                this.sameUnitsCheckBox.setVisibility(View.GONE);
            }
        } else {
            this.sameUnitsCheckBox.setVisibility(View.GONE);
        }
    }

    /**
     * The update button is enabled only when at least one register is selected.
     */
    private void updateButtonState() {

        boolean enable = this.presenter.getGraphConfig().selectedRegisters != null &&
                this.presenter.getGraphConfig().selectedRegisters.size() > 0;

        this.updateButton.setEnabled(enable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View layout = inflater.inflate(R.layout.fragment_logger_graph_config, container, false);

        // An endDate of 0 means the config has no range yet, so a default is built: at 15 Mar
        // 10:00 the end becomes 15 Mar 23:59:59 and the start 15 Feb 00:00:00. Otherwise both
        // calendars are restored from the config's millisecond values.
        if (this.presenter.getGraphConfig().endDate == 0) {

            this.endCalendar.setTime(org.joda.time.DateTime.now().toDate());
            this.startCalendar.setTime(this.endCalendar.getTime());

            //Measure one month back
            this.startCalendar.add(Calendar.MONTH, -1);
            this.setDefaultTimeRange();

            this.presenter.getGraphConfig().endDate = this.endCalendar.getTime().getTime();
            this.presenter.getGraphConfig().startDate = this.startCalendar.getTime().getTime();
            // The default config also starts with a sampleCount of 2.
            this.presenter.getGraphConfig().sampleCount = 2;

            if (this.cachedMeter != null)
                this.presenter.getGraphConfig().meterId = this.cachedMeter.meterId;

        } else {
            this.startCalendar.setTimeInMillis(this.presenter.getGraphConfig().startDate);
            this.endCalendar.setTimeInMillis(this.presenter.getGraphConfig().endDate);
        }

        // cachedMeter is replaced only when still null, taken from saved state when recreating and
        // from the fragment arguments on first creation.
        if (savedInstanceState != null) {
            if (this.cachedMeter == null)
                this.cachedMeter = (CachedMeter)savedInstanceState.getSerializable("mCachedMeter");

            //Reattach datepicker listeners
            this.reattachDialogListeners();
        } else {

            Bundle args = getArguments();

            if (this.cachedMeter == null)
                this.cachedMeter = (CachedMeter) args.getSerializable("cached_meter");
        }

        startDateView = (TextView) layout.findViewById(R.id.graph_config_start_date);
        startTimeView = (TextView) layout.findViewById(R.id.graph_config_start_time);
        endDateView = (TextView) layout.findViewById(R.id.graph_config_end_date);
        endTimeView = (TextView) layout.findViewById(R.id.graph_config_end_time);

        loggerTypeSpinner = (Spinner) layout.findViewById(R.id.spinner_logger_type);
        loggerTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                // The spinner holds enum names, so valueOf turns the selected text back into a
                // LoggerType before onLoggerTypeChanged compares it with the config.
                Object selectedObject = loggerTypeSpinner.getSelectedItem();
                LoggerType selectedType;
                if (selectedObject != null) {
                    selectedType = LoggerType.valueOf(selectedObject.toString());
                    onLoggerTypeChanged(selectedType);
                } else {
                    AppLog.logInfo("LoggerGraphConfigFragme", "Failed to get selectedItem from mLoggerTypeSpinner");
                }

                // Register selection was disabled when the view was built and is enabled only once
                // the spinner reports a selection.
                setSelectRegistersEnabled(true);
                updateTimeRowVisibility();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        this.selectedRegistersView = (TextView) layout.findViewById(R.id.graph_config_selected_registers);

        //Keep a reference to layouts that are hidden/shown depending on the logger type
        this.startDateTimeLayout = (LinearLayout) layout.findViewById(R.id.graph_config_start_date_time);
        this.endDateTimeLayout = (LinearLayout) layout.findViewById(R.id.graph_config_end_date_time);
        // Rows start hidden or shown from the loaded flag and are updated again on every spinner
        // selection.
        updateTimeRowVisibility();

        ImageButton startDateImageButton = (ImageButton) layout.findViewById(R.id.graph_config_select_start_date);
        startDateImageButton.setOnClickListener(startDateClickListener);
        this.startDateView.setOnClickListener(startDateClickListener);

        ImageButton startTimeImageButton = (ImageButton) layout.findViewById(R.id.graph_config_select_start_time);
        startTimeImageButton.setOnClickListener(startTimeClickListener);
        this.startTimeView.setOnClickListener(startTimeClickListener);

        ImageButton endDateImageButton = (ImageButton) layout.findViewById(R.id.graph_config_select_end_date);
        endDateImageButton.setOnClickListener(endDateClickListener);
        this.endDateView.setOnClickListener(endDateClickListener);

        ImageButton endTimeImageButton = (ImageButton) layout.findViewById(R.id.graph_config_select_end_time);
        endTimeImageButton.setOnClickListener(endTimeClickListener);
        this.endTimeView.setOnClickListener(endTimeClickListener);

        this.sameUnitsCheckBox = (CheckBox) layout.findViewById(R.id.checkbox_same_units_on_same_axis);
        // The check box starts from the config's autoScale value, and each click writes its new
        // checked state back.
        this.sameUnitsCheckBox.setChecked(this.presenter.getGraphConfig().autoScale);
        this.sameUnitsCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                if (cb != null) {
                    presenter.getGraphConfig().autoScale = cb.isChecked();
                }
            }
        });

        this.selectRegistersLayout = (LinearLayout) layout.findViewById(R.id.graph_config_select_registers);
        this.selectRegistersLayout.setOnClickListener(this.selectRegistersClickListener);
        // Stays disabled until a logger type is selected in the spinner.
        this.setSelectRegistersEnabled(false);

        this.updateButton = (Button) layout.findViewById(R.id.graph_config_btn_update);
        this.updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every choice has already been written into the presenter's config, so the result
                // intent carries no extras; the presenter is told to load for the meter and the
                // host activity finishes with RESULT_OK.
                presenter.showLoading(cachedMeter);

                Intent intent = new Intent();
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        });
        // Starts disabled; updateButtonState in onResume enables it when registers are selected.
        this.updateButton.setEnabled(false);

        //Setup listeners for the Radio buttons
        RadioButton radioDefault = (RadioButton) layout.findViewById(R.id.radio_default);
        // The four radio buttons share periodClickListener and start checked to match the config's
        // rangeType.
        radioDefault.setOnClickListener(this.periodClickListener);
        radioDefault.setChecked(this.presenter.getGraphConfig().rangeType == LoggerGraphConfig.GraphPeriod.DEFAULT);

        RadioButton radioDays = (RadioButton) layout.findViewById(R.id.radio_days);
        radioDays.setOnClickListener(this.periodClickListener);
        radioDays.setChecked(this.presenter.getGraphConfig().rangeType == LoggerGraphConfig.GraphPeriod.DAY);

        RadioButton radioWeeks = (RadioButton) layout.findViewById(R.id.radio_weeks);
        radioWeeks.setOnClickListener(this.periodClickListener);
        radioWeeks.setChecked(this.presenter.getGraphConfig().rangeType == LoggerGraphConfig.GraphPeriod.WEEK);


        RadioButton radioMonths = (RadioButton) layout.findViewById(R.id.radio_months);
        radioMonths.setOnClickListener(this.periodClickListener);
        radioMonths.setChecked(this.presenter.getGraphConfig().rangeType == LoggerGraphConfig.GraphPeriod.MONTH);

        return layout;
    }

    /**
     * Disabling removes the summary view's click listener and disables the register layout; the
     * null check covers calls made before that layout is found.
     */
    private void setSelectRegistersEnabled(boolean enabled) {
        if (enabled) {
            this.selectedRegistersView.setOnClickListener(selectRegistersClickListener);
        } else {
            this.selectedRegistersView.setOnClickListener(null);
        }

        if (this.selectRegistersLayout != null)
            this.selectRegistersLayout.setEnabled(enabled);
    }

    /**
     * rangeType is written only when the clicked button ends up checked, and clicks from views
     * with other ids change nothing.
     */
    View.OnClickListener periodClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Is the button now checked?
            boolean checked = ((RadioButton) v).isChecked();

            // Check which radio button was clicked
            switch(v.getId()) {
                case R.id.radio_default:
                    if (checked)
                        presenter.getGraphConfig().rangeType = LoggerGraphConfig.GraphPeriod.DEFAULT;
                    break;
                case R.id.radio_days:
                    if (checked)
                        presenter.getGraphConfig().rangeType = LoggerGraphConfig.GraphPeriod.DAY;
                    break;
                case R.id.radio_months:
                    if (checked)
                        presenter.getGraphConfig().rangeType = LoggerGraphConfig.GraphPeriod.MONTH;
                    break;
                case R.id.radio_weeks:
                    if (checked)
                        presenter.getGraphConfig().rangeType = LoggerGraphConfig.GraphPeriod.WEEK;
                    break;
            }
        }
    };

    /**
     * Reselecting the current type changes nothing. A new type is passed to the presenter and the
     * graph is reset, then the range is rebuilt from now: two days back when the config is loaded,
     * one month back when not, snapped to whole days. At 15 Mar 10:00 with a loaded config this
     * gives 13 Mar 00:00:00 to 15 Mar 23:59:59.
     */
    private void onLoggerTypeChanged(LoggerType selectedType) {

        AppLog.logInfo("LoggerGraphConfigFragme", "Setting selectedLoggerType: " + selectedType);

        if (selectedType != this.presenter.getGraphConfig().selectedLoggerType) {

            this.presenter.showLoggerType(selectedType);
            this.presenter.resetGraph(this.cachedMeter);

            endCalendar.setTime(org.joda.time.DateTime.now().toDate());
            startCalendar.setTime(this.endCalendar.getTime());

            // loaded is read after showLoggerType and resetGraph have run, so it reflects the
            // config as those calls leave it.
            if (this.presenter.getGraphConfig().loaded) {
                this.startCalendar.add(Calendar.DATE, -2);
            } else {
                this.startCalendar.add(Calendar.MONTH, -1);
            }

            this.setDefaultTimeRange();

            // These calls show the new range and also store it in the config's startDate and
            // endDate.
            this.updateStartDateTimeDisplay();
            this.updateEndDateTimeDisplay();
        }
    }
}
