/*
 * Draws logger readings from the injected LoggerContract manager as a bar chart or a combined
 * line/bar chart, with four radio buttons that pick the period. onCreate injects the manager,
 * onCreateView binds views and defaults to the bar chart, onActivityCreated configures both
 * charts, and onResume clears the view and registers for callbacks until onPause. The manager then
 * calls onDataLoaded or setLoading; renderData turns GraphData into datasets and chooses the
 * chart, and highlightSelection writes the selected column into three title views. The chart
 * field, the manager's selectedIndex and lastHighlight are shared by rendering and touch handling.
 */
package com.selvomex.readyapp.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import app.util.AppLog;
import com.selvomex.readyapp.logger.GraphData;
import com.selvomex.readyapp.logger.LoggerContract;
import com.selvomex.readyapp.logger.LoggerGraphConfig;
import com.selvomex.readyapp.util.SimpleDateUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class LoggerGraphFragment extends Fragment implements OnChartValueSelectedListener, OnChartGestureListener, LoggerContract.ProgressListener {

    /**
     * chartTitle receives the x label of the selected column; the left and right views receive
     * that column's values, formatted by the matching axis formatter.
     */
    private TextView chartTitle, chartTitleLeft, chartTitleRight;
    private CombinedChart combinedChart;
    private BarChart barChart;
    /**
     * Points at whichever of the two charts is visible and is set only by showBarChart and
     * showCombinedChart; all gesture, highlight and zoom code acts on this reference.
     */
    private BarLineChartBase chart;
    /**
     * Upper bound for vertical zoom, checked in onChartScale; it stays 100 until the first render
     * recomputes it.
     */
    private float scaleLimit = 100;
    private RadioButton defaultRadio;
    private RadioButton daysRadio;
    private RadioButton weeksRadio;
    private RadioButton monthsRadio;
    /**
     * Created once in configureChart and shared by the axes of both charts, so renderData's suffix
     * and decimal changes reach whichever chart is shown.
     */
    private DecimalAxisFormatter leftFormatter, rightFormatter;
    private Typeface typeface;

    /**
     * Takes the span of the left axis's label values, stretches it by the top and bottom space
     * percentages, and divides it by the label count. Example: labels 0 to 70 with 20% space on
     * each side and 8 labels give 70 × 1.4 / 8 = 12.25.
     */
    private void computeScaleLimit() {
        YAxis leftAxis = chart.getAxisLeft();
        float max = -Float.MAX_VALUE, min = Float.MAX_VALUE;
        for (float value : leftAxis.mEntries) {
            if (value > max) max = value;
            if (value < min) min = value;
        }
        float norm = 1.0f * (max - min) * ((leftAxis.getSpaceTop() + leftAxis.getSpaceBottom()) / 100f + 1f);
        scaleLimit = norm / leftAxis.getLabelCount();
    }

    /**
     * Blanks the titles and empties the chart, then picks the placeholder text from the manager
     * state before redrawing.
     */
    private void clearChart() {
        setTitles("", "", "");
        if (chart != null) {
            chart.clear();
            // A non-empty manager means the search finished with nothing to show; otherwise the
            // text says results are still pending.
            if (!loggerGraphManager.isEmpty() && !loggerGraphManager.isEmpty()) {
                chart.setNoDataTextDescription(getContext().getString(R.string.no_data_in_search));
            } else {
                chart.setNoDataTextDescription(getContext().getString(R.string.searching_please_wait));
            }
            chart.invalidate();
        }
    }

    /**
     * Last highlight produced by a touch or a selection; onNothingSelected restores it, so tapping
     * empty space keeps the current column selected.
     */
    Highlight lastHighlight;

    /**
     * Reads the shared selectedIndex, reads each dataset's entry at that x index, and fills the
     * left and right titles by axis. A second left-axis set while data is enabled fills the right
     * title, so two sets that share the left axis still both show. Example: enabled with two LEFT
     * sets, the first goes to the left title and the second to the right.
     */
    private void highlightSelection() {
        int selection = loggerGraphManager.getData().selectedIndex;
        if (chart == null) return;
        if (chart.getData() == null) return;
        // No selection yet means the last column; with no x values this yields -1 and the guard
        // below skips everything.
        if (selection < 0) selection = chart.getXAxis().getValues().size() - 1;
        if (selection >= 0) {
            try {
                String title = "";
                String left = "";
                String right = "";
                Iterator iterator = chart.getData().getDataSets().iterator();
                while (iterator.hasNext()) {
                    IDataSet dataSet = (IDataSet) iterator.next();
                    // The entry returned may sit at another x index when a line set skips null
                    // values, so isHighlight below compares indexes and shows empty text for a
                    // gap.
                    Entry entry = dataSet.getEntryForXIndex(selection);
                    if (entry != null) {
                        float value = entry.getVal();
                        YAxis.AxisDependency dependency = dataSet.getAxisDependency();

                        boolean isHighlight = entry.getXIndex() == selection;

                        if (dependency == YAxis.AxisDependency.RIGHT) {
                            right = isHighlight ? rightFormatter.getFormattedValue(value, chart.getAxis(dependency)) : "";
                        } else {
                            if (left.length() > 0 && loggerGraphManager.getData().enabled) {
                                right = isHighlight ? leftFormatter.getFormattedValue(value, chart.getAxis(dependency)) : "";
                            } else {
                                if (isHighlight) left += leftFormatter.getFormattedValue(value, chart.getAxis(dependency));
                            }
                        }
                    }
                }
                // An index past the label list throws here and is caught below, leaving the titles
                // unchanged.
                title = chart.getXAxis().getValues().get(selection);
                setTitles(title, left, right);
                chart.highlightValue(selection, 0);
            } catch (Exception e) {
                // Logs both the index and the label count so a mismatch between selection and data
                // can be traced.
                AppLog.logError("LoggerGraphFragment", String.format(Locale.getDefault(), "Failed to get values and highlight selection on graph. Index: %d Size: %d", selection, chart.getXAxis().getValues().size()), e);
            }
        }
    }

    /**
     * Only one chart is visible at a time; the chart field must follow visibility because every
     * other method uses it.
     */
    private void showBarChart() {
        barChart.setVisibility(View.VISIBLE);
        combinedChart.setVisibility(View.GONE);
        chart = barChart;
    }

    private void showCombinedChart() {
        barChart.setVisibility(View.GONE);
        combinedChart.setVisibility(View.VISIBLE);
        chart = combinedChart;
    }

    /**
     * Resource lookup without a theme, used below API 23 where the themed overload does not exist.
     */
    private int resolveColorLegacy(Context context, int id) {
        return context.getResources().getColor(id);
    }

    /**
     * Themed color lookup, used by onCreateView only from API 23 (M).
     */
    @TargetApi(Build.VERSION_CODES.M)
    private int resolveColorModern(Context context, int id) {
        return context.getResources().getColor(id, context.getTheme());
    }

    /**
     * With time, the pattern is day, month and a clock that follows the device's 12/24-hour
     * setting; without time it is day, month and year. getBestDateTimePattern then reorders the
     * fields to suit the default locale.
     */
    private SimpleDateFormat createDateFormat(boolean showTime) {
        Locale locale = Locale.getDefault();
        String pattern;
        if (showTime) {
            pattern = DateFormat.is24HourFormat(getActivity()) ? "d MMM HH:mm" : "d MMM hh:mm a";
        } else {
            pattern = "d MMM yyyy";
        }
        pattern = DateFormat.getBestDateTimePattern(locale, pattern);
        return new SimpleDateFormat(pattern, locale);
    }

    //<editor-fold defaultstate="collapsed" desc="Lifecycle">
    LoggerContract loggerGraphManager;

    /**
     * Injection must happen here, because onCreateView reads loggerGraphManager.getData() right
     * away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((App) getActivity().getApplicationContext()).getAppDatabase().inject(this);
    }

    /**
     * Saves nothing of its own; selection and period live in the manager's data, which outlives
     * the view.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * With data, renders it; when the manager is initialized but has no data, asks the host to
     * show the infocodes tab, which assumes the host is a LoggerActivity; otherwise clears the
     * chart.
     */
    @Override
    public void onDataLoaded() {
        if (loggerGraphManager != null) {
            if (loggerGraphManager.isDataAvailable()) {
                renderData(loggerGraphManager.getData());
            } else if (loggerGraphManager.isInitialized()) {
                ((LoggerActivity) getActivity()).showInfocodesTab();
            } else {
                clearChart();
            }
        } else
            AppLog.logInfo("LoggerGraphFragment", "loggerGraphManager == null");
    }

    /**
     * Each tap, press or drag is routed to highlightTouch, so the title values follow the finger.
     */
    @Override
    public void onChartDoubleTapped(MotionEvent me) {
        highlightTouch(me);
    }

    @Override
    public void onChartLongPressed(MotionEvent me) {
        highlightTouch(me);
    }

    /**
     * Once vertical zoom is past scaleLimit, a zoom-in step is answered with its reciprocal so the
     * net change cancels out. Example: scaleY 1.25 becomes 0.8, and on a 1000 px chart the y
     * position passed is (1 − 0.8) × 1000 / 2 = 100.
     */
    @Override
    public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
        if (chart.getScaleY() > scaleLimit && scaleY > 1) {
            scaleY = 1 / scaleY;
            float yOffset = (1 - scaleY) * chart.getHeight() / 2f;
            chart.zoom(1f, scaleY, chart.getX(), yOffset);
        }
    }

    @Override
    public void onChartSingleTapped(MotionEvent me) {
        highlightTouch(me);
    }

    @Override
    public void onChartTranslate(MotionEvent me, float dX, float dY) {
        highlightTouch(me);
    }

    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

    }

    @Override
    public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

    }

    @Override
    public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {

    }

    /**
     * Tapping outside the data would otherwise drop the highlight; this puts lastHighlight back,
     * writes its x into selectedIndex and refreshes the titles. With no earlier highlight, only
     * the titles are blanked.
     */
    @Override
    public void onNothingSelected() {
        if (lastHighlight != null) {
            loggerGraphManager.getData().selectedIndex = lastHighlight.getXIndex();
            chart.highlightValue(lastHighlight);
            highlightSelection();
        } else setTitles("", "", "");
    }

    /**
     * Stores the highlight for onNothingSelected and makes its x index the shared selection before
     * updating the titles.
     */
    @Override
    public void onValueSelected(Entry entry, int dataSetIndex, Highlight highlight) {
        if (entry == null) return;
        lastHighlight = highlight;
        loggerGraphManager.getData().selectedIndex = entry.getXIndex();
        highlightSelection();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with setViewCallback in onResume, so the fragment receives updates only between the
        // two.
        loggerGraphManager.removeViewCallback(this);
    }

    /**
     * Same as onDataLoaded except that missing data only clears the chart and never switches tabs.
     */
    public void refreshChart() {
        if (loggerGraphManager != null) {
            if (loggerGraphManager.isDataAvailable()) {
                renderData(loggerGraphManager.getData());
            } else {
                clearChart();
            }
        } else
            AppLog.logInfo("LoggerGraphFragment", "loggerGraphManager == null");
    }

    /**
     * Clearing first hides stale data and shows the placeholder until the manager calls back after
     * registration.
     */
    @Override
    public void onResume() {
        super.onResume();
        clearChart();
        loggerGraphManager.setViewCallback(this);
    }
    //</editor-fold>

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds both chart views up front; configureChart styles them later in onActivityCreated.
        View mainView = inflater.inflate(R.layout.fragment_logger_graph, container, false);

        combinedChart = mainView.findViewById(R.id.chart_combined);
        barChart = mainView.findViewById(R.id.chart_bar);

        chartTitle = mainView.findViewById(R.id.chartTitle);
        chartTitleLeft = mainView.findViewById(R.id.chartTitleLeft);
        chartTitleRight = mainView.findViewById(R.id.chartTitleRight);

        // Left and right titles take the first and second chart colors, matching the axis colors
        // set in renderData.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            chartTitleLeft.setTextColor(resolveColorModern(getActivity().getApplicationContext(), R.color.chart_color_first));
            chartTitleRight.setTextColor(resolveColorModern(getActivity().getApplicationContext(), R.color.chart_color_second));
        } else {
            chartTitleLeft.setTextColor(resolveColorLegacy(getActivity().getApplicationContext(), R.color.chart_color_first));
            chartTitleRight.setTextColor(resolveColorLegacy(getActivity().getApplicationContext(), R.color.chart_color_second));
        }

        // Sets chart before any callback can dereference it, for example setLoading.
        showBarChart();

        //region init radios
        defaultRadio = mainView.findViewById(R.id.radio_default);
        defaultRadio.setOnClickListener(radioClickListener);
        // Each radio starts from the period stored in the current data, not the pending config
        // value.
        defaultRadio.setChecked(loggerGraphManager.getData().selectedRange == LoggerGraphConfig.GraphPeriod.DEFAULT);

        daysRadio = mainView.findViewById(R.id.radio_days);
        daysRadio.setOnClickListener(radioClickListener);
        daysRadio.setChecked(loggerGraphManager.getData().selectedRange == LoggerGraphConfig.GraphPeriod.DAY);

        weeksRadio = mainView.findViewById(R.id.radio_weeks);
        weeksRadio.setOnClickListener(radioClickListener);
        weeksRadio.setChecked(loggerGraphManager.getData().selectedRange == LoggerGraphConfig.GraphPeriod.WEEK);

        monthsRadio = mainView.findViewById(R.id.radio_months);
        monthsRadio.setOnClickListener(radioClickListener);
        monthsRadio.setChecked(loggerGraphManager.getData().selectedRange == LoggerGraphConfig.GraphPeriod.MONTH);
        //endregion

        return mainView;
    }

    /**
     * Both charts are configured so renderData can switch between them without further setup; the
     * formatters are created here, so renderData depends on this having run.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        configureChart(combinedChart);
        configureChart(barChart);
    }

    /**
     * Relies on chart having been set by showBarChart in onCreateView.
     */
    @Override
    public void setLoading(boolean loading) {
        if (loading) chart.setNoDataTextDescription(getContext().getString(R.string.searching_please_wait));
        else chart.setNoDataTextDescription(getContext().getString(R.string.no_data_in_search));
    }

    /**
     * Writes the new period into the graph config only when the clicked radio is checked and
     * differs from the data's current period. It then always calls showLoading with the selected
     * data, even when the period is unchanged.
     */
    View.OnClickListener radioClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RadioButton radioButton = (RadioButton) v;
            boolean checked = radioButton.isChecked();

            switch (v.getId()) {
                case R.id.radio_default:
                    if (loggerGraphManager.getData().selectedRange != LoggerGraphConfig.GraphPeriod.DEFAULT)
                        if (checked)
                            loggerGraphManager.getGraphConfig().rangeType = LoggerGraphConfig.GraphPeriod.DEFAULT;
                    break;
                case R.id.radio_days:
                    if (loggerGraphManager.getData().selectedRange != LoggerGraphConfig.GraphPeriod.DAY)
                        if (checked)
                            loggerGraphManager.getGraphConfig().rangeType = LoggerGraphConfig.GraphPeriod.DAY;
                    break;
                case R.id.radio_weeks:
                    if (loggerGraphManager.getData().selectedRange != LoggerGraphConfig.GraphPeriod.WEEK)
                        if (checked)
                            loggerGraphManager.getGraphConfig().rangeType = LoggerGraphConfig.GraphPeriod.WEEK;
                    break;
                case R.id.radio_months:
                    if (loggerGraphManager.getData().selectedRange != LoggerGraphConfig.GraphPeriod.MONTH)
                        if (checked)
                            loggerGraphManager.getGraphConfig().rangeType = LoggerGraphConfig.GraphPeriod.MONTH;
                    break;
            }
            loggerGraphManager.showLoading(loggerGraphManager.getData().selectedData);
        }
    };

    /**
     * Null values are skipped, but the index still advances so later points keep their x position
     * and the line shows a gap. Example: [1, null, 3] gives entries (1, 0) and (3, 2).
     */
    private LineDataSet createLineSet(GraphData.DataSetStyle style, int color, YAxis.AxisDependency axisDependency) {
        ArrayList<Entry> entries = new ArrayList<>();
        int i = 0;
        for (BigDecimal value : style.values) {
            if (value != null) {
                entries.add(new Entry(value.floatValue(), i));
                i++;
            } else {
                i++;
            }
        }
        LineDataSet dataSet = new LineDataSet(entries, style.dataSetName);
        dataSet.setColor(color);
        dataSet.setLineWidth(2.5f);
        dataSet.setDrawCubic(false);
        dataSet.setDrawValues(false);
        dataSet.setDrawCircles(false);
        dataSet.setAxisDependency(axisDependency);
        return dataSet;
    }

    /**
     * Null values become zero-height bars so every x index has a bar. Example: [1, null, 3] gives
     * (1, 0), (0, 1) and (3, 2).
     */
    private BarDataSet createBarSet(GraphData.DataSetStyle style, int color, YAxis.AxisDependency axisDependency) {
        ArrayList<BarEntry> entries = new ArrayList<>();
        int i = 0;
        for (BigDecimal value : style.values) {
            if (value != null) {
                entries.add(new BarEntry(value.floatValue(), i++));
            } else {
                entries.add(new BarEntry(0, i++));
            }
        }
        BarDataSet dataSet = new BarDataSet(entries, style.dataSetName);
        // Leaves 15% of each bar's slot empty as spacing.
        dataSet.setBarSpacePercent(15f);
        dataSet.setColor(color);
        dataSet.setDrawValues(false);
        dataSet.setAxisDependency(axisDependency);
        return dataSet;
    }

    /**
     * Formats the x labels, builds one dataset per style with its axis and color, and styles both
     * charts' axes the same way. It then sends the data to the bar chart or the combined chart,
     * resets the viewport, and redraws.
     */
    private void renderData(GraphData graphData) {
        // The views exist only after onCreateView, and a manager callback can arrive earlier.
        if (barChart == null || combinedChart == null) return;
        if (graphData == null) return;

        if (graphData.labels.length > 0) {
            int textColor = ContextCompat.getColor(getActivity().getApplication(), R.color.default_text);

            //region x axis labels
            ArrayList<String> dates = new ArrayList<>();
            try {
                // Times are shown only when the config reports loaded and the period is DEFAULT;
                // other periods show dates only.
                boolean timestamps = loggerGraphManager.getGraphConfig().loaded;
                SimpleDateFormat dateFormat = createDateFormat(timestamps && graphData.selectedRange == LoggerGraphConfig.GraphPeriod.DEFAULT);
                // A label "a - b" is a range and becomes two formatted dates; a parse failure ends
                // the loop and is logged, leaving dates with only the labels converted before it.
                for (String date : graphData.labels) { // labels holding two dates are ranges
                    String[] pair = date.split(" - ");
                    if (pair.length == 2) {
                        dates.add(String.format("%s - %s", dateFormat.format(SimpleDateUtils.parseDate(pair[0])), dateFormat.format(SimpleDateUtils.parseDate(pair[1]))));
                    } else {
                        dates.add(dateFormat.format(SimpleDateUtils.parseDate(date)));
                    }
                }
            } catch (ParseException err) {
                AppLog.logError("LoggerGraphFragment", err.getMessage(), err);
            }
            //endregion

            ArrayList<ILineDataSet> lineDataSets = new ArrayList<>();
            ArrayList<IBarDataSet> barDataSets = new ArrayList<>();
            // Overwritten by each line set and left unchanged by bar sets, so it reflects the most
            // recent line set processed.
            boolean canStartAtZero = false;
            int dataSetIndex = 0;
            for (GraphData.DataSetStyle style : graphData.dataSets) {
                // The first set uses the left axis and the first colors; later sets use the second
                // colors and the left axis when enabled, otherwise the right. Example: two sets
                // with enabled false put set 0 on LEFT and set 1 on RIGHT.
                YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;
                int color = ContextCompat.getColor(getContext(), R.color.chart_color_first);
                int axisColor = ContextCompat.getColor(getContext(), R.color.chart_color_first_grid);
                if (dataSetIndex > 0) {
                    if (graphData.enabled) axisDependency = YAxis.AxisDependency.LEFT;
                    else axisDependency = YAxis.AxisDependency.RIGHT;
                    color = ContextCompat.getColor(getContext(), R.color.chart_color_second);
                    axisColor = ContextCompat.getColor(getContext(), R.color.chart_color_second_grid);
                }
                dataSetIndex += 1;

                // drawPoints marks a style as bars; every other style is drawn as a line.
                if (style.drawPoints) { // bars
                    barDataSets.add(createBarSet(style, color, axisDependency));
                } else { // lines
                    LineDataSet lineDataSet = createLineSet(style, color, axisDependency);
                    // Computes min and max over all entries so getYMin is current before the axis
                    // settings below use it.
                    lineDataSet.calcMinMax(0, lineDataSet.getEntryCount() - 1);
                    canStartAtZero = lineDataSet.getYMin() >= 0; // start at 0 only if the line has no negative values
                    lineDataSets.add(lineDataSet);
                }

                //region axis styling
                YAxis axis = combinedChart.getAxis(axisDependency);
                axis.setTextColor(color);
                axis.setAxisLineColor(axisColor);
                axis.setGridColor(axisColor);
                axis.setSpaceTop(20f);
                axis.setSpaceBottom(20f);
                axis.setStartAtZero(canStartAtZero || style.drawPoints);
                axis = barChart.getAxis(axisDependency);
                axis.setTextColor(color);
                axis.setAxisLineColor(axisColor);
                axis.setGridColor(axisColor);
                axis.setSpaceTop(20f);
                axis.setSpaceBottom(20f);
                axis.setStartAtZero(canStartAtZero || style.drawPoints);
                // The set's colorName becomes the suffix of its axis labels and its lineWidth the
                // number of decimals.
                if (axisDependency == YAxis.AxisDependency.LEFT) {
                    leftFormatter.setSuffix(style.colorName);
                    leftFormatter.setDecimals(style.lineWidth);
                } else {
                    rightFormatter.setSuffix(style.colorName);
                    rightFormatter.setDecimals(style.lineWidth);
                }
                //endregion
            }

            CombinedData combinedData = new CombinedData(dates);
            // Clamps the shared selection to the last label. Example: 10 labels and selectedIndex
            // 12 give 9.
            if (graphData.selectedIndex > dates.size() - 1) loggerGraphManager.getData().selectedIndex = dates.size() - 1;
            //region lines
            if (lineDataSets.size() > 0) {
                LineData lineData = new LineData(dates, lineDataSets);
                lineData.setValueTextSize(10);
                lineData.setValueTextColor(textColor);
                lineData.setValueTypeface(typeface);
                combinedData.setData(lineData);
            }
            //endregion
            //region bars
            if (barDataSets.size() > 1) {
                BarData barData = new BarData(dates, barDataSets);
                barData.setValueTextSize(10);
                barData.setValueTextColor(textColor);
                barData.setValueTypeface(typeface);
                barChart.setData(barData);
                showBarChart();
            } else if (barDataSets.size() == 1) {
                BarData barData = new BarData(dates, barDataSets);
                barData.setValueTextSize(10);
                barData.setValueTextColor(textColor);
                barData.setValueTypeface(typeface);
                combinedData.setData(barData);
            }
            //endregion
            if (barDataSets.size() <= 1) {
                combinedChart.setData(combinedData);
                showCombinedChart();
            }
            // Runs after setData so the left axis labels it reads come from the new data.
            computeScaleLimit();
            chart.resetViewPortOffsets();
            chart.fitScreen();
            // Zooming in stops once three x values remain visible.
            chart.setVisibleXRangeMinimum(3f);
            ComponentBase axis = chart.getAxisRight();
            // One dataset hides the right axis and falls through to break; zero leaves it as it
            // was; two or more show it only when the sets are split across both axes (enabled
            // false).
            switch (dataSetIndex) {
                case 1:
                    axis.setEnabled(false);
                case 0:
                    break;
                default:
                    axis.setEnabled(!graphData.enabled);
            }
            Legend legend = chart.getLegend();
            legend.setForm(Legend.LegendForm.SQUARE);
            legend.setTypeface(typeface);
            legend.setTextSize(11f);
            legend.setTextColor(textColor);
            legend.setPosition(Legend.LegendPosition.BELOW_CHART_CENTER);
            legend.setXEntrySpace(20f);
            legend.setYEntrySpace(5f);
            chart.invalidate();
        } else clearChart();
        // Runs in both branches so the titles match the clamped selection. The radios then resync
        // with the data's period, which can differ from a radio just clicked.
        highlightSelection();
        defaultRadio.setChecked(loggerGraphManager.getData().selectedRange == LoggerGraphConfig.GraphPeriod.DEFAULT);
        daysRadio.setChecked(loggerGraphManager.getData().selectedRange == LoggerGraphConfig.GraphPeriod.DAY);
        weeksRadio.setChecked(loggerGraphManager.getData().selectedRange == LoggerGraphConfig.GraphPeriod.WEEK);
        monthsRadio.setChecked(loggerGraphManager.getData().selectedRange == LoggerGraphConfig.GraphPeriod.MONTH);
    }

    /**
     * Applied to each chart; this fragment receives both selection and gesture callbacks, so
     * highlights and zoom limits work the same on both.
     */
    private void configureChart(BarLineChartBase chart) {
        chart.setOnChartValueSelectedListener(this);
        chart.setOnChartGestureListener(this);

        chart.setDescriptionColor(ContextCompat.getColor(getContext(), R.color.default_text));
        chart.setDescription("");
        chart.setMaxVisibleValueCount(10);
        chart.setPinchZoom(false);
        chart.setDoubleTapToZoomEnabled(false);
        // Sets the order on the combined chart at every call, whatever chart is passed; bars are
        // drawn beneath lines.
        combinedChart.setDrawOrder(new CombinedChart.DrawOrder[]{
                CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.LINE, CombinedChart.DrawOrder.SCATTER
        });
        chart.setDrawGridBackground(false);
        chart.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.progressbar_background));

        // Guards keep the formatters created on the first call, so both charts share the same two
        // instances.
        if (leftFormatter == null) leftFormatter = new DecimalAxisFormatter(0);
        if (rightFormatter == null) rightFormatter = new DecimalAxisFormatter(0);

        // Loaded again at each call; the field keeps the last instance, which renderData later
        // applies to data and legend.
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "OpenSans-Regular.ttf");

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTypeface(typeface);
        xAxis.setTextSize(12f);
        xAxis.setDrawGridLines(false);
        xAxis.setSpaceBetweenLabels(2);
        xAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.default_text));

        YAxis leftAxis = chart.getAxisLeft();

        leftAxis.setTypeface(typeface);
        // The label count of 8 is the divisor computeScaleLimit uses; false lets the chart choose
        // label values rather than forcing exactly eight.
        leftAxis.setLabelCount(8, false);
        leftAxis.setTextSize(12f);
        leftAxis.setValueFormatter(leftFormatter);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setSpaceTop(15f);
        leftAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.default_text));

        YAxis rightAxis = chart.getAxisRight();

        rightAxis.setTypeface(typeface);
        rightAxis.setLabelCount(8, false);
        rightAxis.setTextSize(12f);
        rightAxis.setValueFormatter(rightFormatter);
        rightAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        rightAxis.setSpaceTop(15f);
        rightAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.default_text));
    }

    /**
     * Writes all three title views at once; empty strings blank the header.
     */
    private void setTitles(String title, String left, String right) {
        chartTitle.setText(title);
        chartTitleLeft.setText(left);
        chartTitleRight.setText(right);
    }

    /**
     * Finds the highlight under the touch point and applies it only when it differs from
     * lastHighlight. Passing true makes the chart call onValueSelected, which updates
     * selectedIndex and the titles.
     */
    private void highlightTouch(MotionEvent event) {
        Highlight h = chart.getHighlightByTouchPoint(event.getX(), event.getY());
        if ((h != null && !h.equalTo(lastHighlight))) {
            lastHighlight = h;
            chart.highlightValue(h, true);
        }
    }

    /**
     * Formats axis values with a fixed number of decimals in the default locale without grouping,
     * then appends a space and the suffix. Example: 1 decimal and suffix "V" turn 3.14159 into
     * "3.1 V"; with an empty suffix the trailing space remains.
     */
    public class DecimalAxisFormatter implements YAxisValueFormatter {

        private DecimalFormat format;
        private String suffix = "";

        public DecimalAxisFormatter(int decimals) {
            format = (DecimalFormat) NumberFormat.getNumberInstance(Locale.getDefault());
            format.setMinimumFractionDigits(decimals);
            format.setMaximumFractionDigits(decimals);
            format.setGroupingUsed(false);
        }

        /**
         * Changes the shared format in place, so the next redraw of either chart uses the new
         * precision.
         */
        public void setDecimals(int decimals) {
            format.setMinimumFractionDigits(decimals);
            format.setMaximumFractionDigits(decimals);
            format.setGroupingUsed(false);
        }

        @Override
        public String getFormattedValue(float value, YAxis yAxis) {
            return format.format(value) + " " + suffix;
        }

        public void setSuffix(String value) {
            suffix = value;
        }
    }
}
