/*
 * Stand-in for MPAndroidChart 2.x (com.github.PhilJay:MPAndroidChart, served by no registry this build
 * uses): only the members the app calls.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

/**
 * A value axis. calculate() sets the shown range from the data range plus the top and bottom space
 * (percent of the range) and puts the label values in mEntries.
 */
public class YAxis extends AxisBase {
    public enum AxisDependency {
        LEFT, RIGHT
    }

    public enum YAxisLabelPosition {
        OUTSIDE_CHART, INSIDE_CHART
    }

    public float[] mEntries = new float[0];
    public float mAxisMinimum = 0f;
    public float mAxisMaximum = 0f;

    private final AxisDependency axisDependency;
    private float spaceTop = 10f;
    private float spaceBottom = 10f;
    private boolean startAtZero = true;
    private int labelCount = 6;
    private boolean forceLabels = false;
    private YAxisValueFormatter valueFormatter;
    private YAxisLabelPosition position = YAxisLabelPosition.OUTSIDE_CHART;

    public YAxis(AxisDependency axisDependency) {
        this.axisDependency = axisDependency;
    }

    public AxisDependency getAxisDependency() {
        return axisDependency;
    }

    public float getSpaceTop() {
        return spaceTop;
    }

    public void setSpaceTop(float percent) {
        spaceTop = percent;
    }

    public float getSpaceBottom() {
        return spaceBottom;
    }

    public void setSpaceBottom(float percent) {
        spaceBottom = percent;
    }

    public void setStartAtZero(boolean enabled) {
        startAtZero = enabled;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public void setLabelCount(int count, boolean force) {
        labelCount = Math.max(2, Math.min(25, count));
        forceLabels = force;
    }

    public void setValueFormatter(YAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public YAxisValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setPosition(YAxisLabelPosition position) {
        this.position = position;
    }

    public String getFormattedLabel(int index) {
        if (index < 0 || index >= mEntries.length) return "";
        return valueFormatter != null ? valueFormatter.getFormattedValue(mEntries[index], this) : String.valueOf(mEntries[index]);
    }

    /** Sets the axis range and label values for data from dataMin to dataMax. */
    public void calculate(float dataMin, float dataMax) {
        if (startAtZero) {
            if (dataMin > 0f) dataMin = 0f;
            if (dataMax < 0f) dataMax = 0f;
        }
        float range = Math.abs(dataMax - dataMin);
        if (range == 0f) {
            dataMax = dataMax + 1f;
            dataMin = dataMin - 1f;
            range = 2f;
        }
        float top = range / 100f * spaceTop;
        float bottom = range / 100f * spaceBottom;
        mAxisMaximum = dataMax + top;
        mAxisMinimum = (startAtZero && dataMin >= 0f) ? 0f : dataMin - bottom;

        // The labels cover the data range; the space above and below stays free.
        mEntries = new float[labelCount];
        float step = (dataMax - dataMin) / (labelCount - 1);
        for (int i = 0; i < labelCount; i++) {
            mEntries[i] = dataMin + step * i;
        }
    }
}
