/*
 * Stand-in for MPAndroidChart 2.x (com.github.PhilJay:MPAndroidChart, served by no registry this build
 * uses): only the members the app calls.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

/** Entries sorted by x index, a label, a colour and the axis the set is drawn against. */
public abstract class DataSet<T extends Entry> implements IDataSet<T> {
    protected final List<T> mValues;
    private final String label;
    private int color = 0xFF8CEAFF;
    private boolean drawValues = true;
    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;
    private float yMin = 0f;
    private float yMax = 0f;

    public DataSet(List<T> values, String label) {
        this.mValues = values == null ? new ArrayList<T>() : values;
        this.label = label;
        calcMinMax(0, mValues.size() - 1);
    }

    /** Min and max of the entries from start to end, both included. */
    public void calcMinMax(int start, int end) {
        if (mValues.isEmpty() || end < start) {
            yMin = 0f;
            yMax = 0f;
            return;
        }
        yMin = Float.MAX_VALUE;
        yMax = -Float.MAX_VALUE;
        for (int i = Math.max(start, 0); i <= Math.min(end, mValues.size() - 1); i++) {
            float v = mValues.get(i).getVal();
            if (v < yMin) yMin = v;
            if (v > yMax) yMax = v;
        }
    }

    /** The entry at xIndex, else the closest entry before it, else the first one. */
    @Override
    public T getEntryForXIndex(int xIndex) {
        T found = null;
        for (T entry : mValues) {
            if (entry.getXIndex() == xIndex) return entry;
            if (entry.getXIndex() < xIndex) found = entry;
        }
        if (found == null && !mValues.isEmpty()) found = mValues.get(0);
        return found;
    }

    @Override
    public T getEntryForIndex(int index) {
        return mValues.get(index);
    }

    @Override
    public int getEntryCount() {
        return mValues.size();
    }

    @Override
    public float getYMin() {
        return yMin;
    }

    @Override
    public float getYMax() {
        return yMax;
    }

    @Override
    public YAxis.AxisDependency getAxisDependency() {
        return axisDependency;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        axisDependency = dependency;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public int getColor() {
        return color;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    @Override
    public String getLabel() {
        return label;
    }
}
