/*
 * Stand-in for MPAndroidChart 2.x (com.github.PhilJay:MPAndroidChart, served by no registry this build
 * uses): only the members the app calls.
 */
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {
    protected int mAxisLineColor = 0xFF808080;
    protected int mGridColor = 0xFFC0C0C0;
    protected boolean mDrawGridLines = true;

    public void setAxisLineColor(int color) {
        mAxisLineColor = color;
    }

    public void setGridColor(int color) {
        mGridColor = color;
    }

    public int getGridColor() {
        return mGridColor;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }
}
