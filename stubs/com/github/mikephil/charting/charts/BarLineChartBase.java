/*
 * Stand-in for MPAndroidChart 2.x (com.github.PhilJay:MPAndroidChart, served by no registry this build
 * uses): only the members the app calls.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

/**
 * A chart view holding its data, axes and highlight. It draws the bars and lines of the data in
 * plain colours with one slot per x label, the highlighted x index as a vertical line, and the
 * no-data text when there is no data. Taps, long presses, drags and pinches go to the gesture
 * listener.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {

    protected T mData;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Legend legend = new Legend();
    private Highlight highlight;
    private OnChartValueSelectedListener valueSelectedListener;
    private OnChartGestureListener gestureListener;
    private String noDataTextDescription;
    /**
     * The description text is stored but never drawn, whereas the library draws it on the chart;
     * descriptionColor is used here only for the no-data text.
     */
    private String description = "";
    private int descriptionColor = 0xFF000000;
    /**
     * This is stored but unused: this stub draws no value labels at all, so the library's limit on
     * drawn values has no effect.
     */
    private int maxVisibleValueCount = 100;
    private boolean pinchZoom = true;
    private boolean doubleTapToZoom = true;
    /**
     * This is stored but unused: no grid background, grid lines, axis labels or legend are drawn
     * here, unlike the library.
     */
    private boolean drawGridBackground = true;
    private float visibleXRangeMinimum = 1f;
    private float zoomScaleX = 1f;
    private float zoomScaleY = 1f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;

    public BarLineChartBase(Context context) {
        this(context, null);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A tap only reports that nothing is selected when it misses; unlike the library,
                // it never highlights the tapped value or calls onValueSelected.
                if (mData != null && getHighlightByTouchPoint(e.getX(), e.getY()) == null && valueSelectedListener != null) {
                    valueSelectedListener.onNothingSelected();
                }
                if (gestureListener != null) gestureListener.onChartSingleTapped(e);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (doubleTapToZoom) zoom(1.4f, 1.4f, e.getX(), e.getY());
                if (gestureListener != null) gestureListener.onChartDoubleTapped(e);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (gestureListener != null) gestureListener.onChartLongPressed(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Drags are only forwarded to the listener; the chart itself does not pan when
                // zoomed, as the library's does.
                if (gestureListener != null) gestureListener.onChartTranslate(e2, -distanceX, -distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (gestureListener != null) gestureListener.onChartFling(e1, e2, velocityX, velocityY);
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scaleX = pinchZoom ? detector.getScaleFactor() : detector.getCurrentSpanX() / Math.max(1f, detector.getPreviousSpanX());
                float scaleY = pinchZoom ? detector.getScaleFactor() : detector.getCurrentSpanY() / Math.max(1f, detector.getPreviousSpanY());
                zoom(scaleX, scaleY, detector.getFocusX(), detector.getFocusY());
                if (gestureListener != null) gestureListener.onChartScale(currentEvent, scaleX, scaleY);
                return true;
            }
        });
    }

    private MotionEvent currentEvent;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        currentEvent = event;
        if (gestureListener != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The gesture type passed at start and end is always NONE here, whereas the library
            // reports the gesture it recognised, such as a drag or a pinch zoom.
            gestureListener.onChartGestureStart(event, ChartTouchListener.ChartGesture.NONE);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (gestureListener != null && event.getActionMasked() == MotionEvent.ACTION_UP) {
            gestureListener.onChartGestureEnd(event, ChartTouchListener.ChartGesture.NONE);
        }
        return true;
    }

    public void setData(T data) {
        mData = data;
        highlight = null;
        if (data != null) {
            xAxis.setValues(data.getXVals());
            calculateAxis(axisLeft);
            calculateAxis(axisRight);
        }
        invalidate();
    }

    private void calculateAxis(YAxis axis) {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (IDataSet<? extends Entry> set : mData.getDataSets()) {
            if (set.getAxisDependency() != axis.getAxisDependency() || set.getEntryCount() == 0) continue;
            min = Math.min(min, set.getYMin());
            max = Math.max(max, set.getYMax());
        }
        if (min > max) {
            min = 0f;
            max = 0f;
        }
        axis.calculate(min, max);
    }

    public T getData() {
        return mData;
    }

    public void clear() {
        mData = null;
        highlight = null;
        xAxis.setValues(null);
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public YAxis getAxis(YAxis.AxisDependency dependency) {
        return dependency == YAxis.AxisDependency.RIGHT ? axisRight : axisLeft;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setNoDataTextDescription(String text) {
        noDataTextDescription = text;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDescriptionColor(int color) {
        descriptionColor = color;
    }

    public void setMaxVisibleValueCount(int count) {
        maxVisibleValueCount = count;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        doubleTapToZoom = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        valueSelectedListener = listener;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        gestureListener = listener;
    }

    public void setVisibleXRangeMinimum(float minXRange) {
        visibleXRangeMinimum = minXRange;
    }

    /** Multiplies the zoom; x zoom stops where fewer than the visible minimum of x values would show. */
    public void zoom(float scaleX, float scaleY, float x, float y) {
        // The focus point x and y is ignored: zoom grows from the left and bottom edges, where the
        // library zooms around that point.
        int xCount = mData == null ? 0 : mData.getXValCount();
        float maxScaleX = xCount > 0 ? Math.max(1f, xCount / Math.max(1f, visibleXRangeMinimum)) : 1f;
        zoomScaleX = Math.max(1f, Math.min(maxScaleX, zoomScaleX * scaleX));
        zoomScaleY = Math.max(1f, zoomScaleY * scaleY);
        invalidate();
    }

    public void fitScreen() {
        zoomScaleX = 1f;
        zoomScaleY = 1f;
        invalidate();
    }

    public void resetViewPortOffsets() {
        invalidate();
    }

    /** The zoom factor on the y axis (1 when not zoomed). */
    @Override
    public float getScaleY() {
        return zoomScaleY;
    }

    @Override
    public float getScaleX() {
        return zoomScaleX;
    }

    public void highlightValue(int xIndex, int dataSetIndex) {
        if (mData == null || xIndex < 0 || xIndex >= mData.getXValCount() || dataSetIndex < 0 || dataSetIndex >= mData.getDataSetCount()) {
            highlight = null;
        } else {
            highlight = new Highlight(xIndex, dataSetIndex);
        }
        invalidate();
    }

    public void highlightValue(Highlight h) {
        highlightValue(h, false);
    }

    public void highlightValue(Highlight h, boolean callListener) {
        Entry entry = null;
        if (h != null && mData != null && h.getDataSetIndex() >= 0 && h.getDataSetIndex() < mData.getDataSetCount()) {
            entry = mData.getDataSets().get(h.getDataSetIndex()).getEntryForXIndex(h.getXIndex());
        }
        highlight = entry == null ? null : h;
        invalidate();
        if (callListener && valueSelectedListener != null) {
            if (highlight == null) {
                valueSelectedListener.onNothingSelected();
            } else {
                valueSelectedListener.onValueSelected(entry, h.getDataSetIndex(), h);
            }
        }
    }

    /** The x slot under the touch and, of the sets with a value there, the one drawn closest to it. */
    public Highlight getHighlightByTouchPoint(float x, float y) {
        if (mData == null || mData.getXValCount() == 0) return null;
        int xIndex = (int) ((x - getPaddingLeft()) / slotWidth());
        if (xIndex < 0 || xIndex >= mData.getXValCount()) return null;
        int best = -1;
        float bestDistance = Float.MAX_VALUE;
        List<? extends IDataSet<? extends Entry>> sets = mData.getDataSets();
        for (int i = 0; i < sets.size(); i++) {
            Entry entry = sets.get(i).getEntryForXIndex(xIndex);
            if (entry == null || entry.getXIndex() != xIndex) continue;
            float distance = Math.abs(valueToPixel(entry.getVal(), getAxis(sets.get(i).getAxisDependency())) - y);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best < 0 ? null : new Highlight(xIndex, best);
    }

    private float slotWidth() {
        int count = mData == null ? 0 : mData.getXValCount();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        return count == 0 ? width : width * zoomScaleX / count;
    }

    private float valueToPixel(float value, YAxis axis) {
        float top = getPaddingTop();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float range = axis.mAxisMaximum - axis.mAxisMinimum;
        if (range == 0f) return top + height / 2f;
        return top + height - (value - axis.mAxisMinimum) / range * height * zoomScaleY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null || mData.getXValCount() == 0) {
            // With no data, the library draws its no-data text and then this description below it;
            // here only the description is drawn, and nothing is drawn when it is null.
            if (noDataTextDescription != null) {
                paint.setColor(descriptionColor);
                paint.setTextSize(getTextPixels(12f));
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(noDataTextDescription, getWidth() / 2f, getHeight() / 2f, paint);
            }
            return;
        }
        float slot = slotWidth();
        List<? extends IDataSet<? extends Entry>> sets = mData.getDataSets();
        int barSets = 0;
        for (IDataSet<? extends Entry> set : sets) {
            if (set instanceof IBarDataSet) barSets++;
        }
        int barIndex = 0;
        // Bars first, lines over them.
        for (int pass = 0; pass < 2; pass++)
        for (IDataSet<? extends Entry> set : sets) {
            if ((set instanceof IBarDataSet) != (pass == 0)) continue;
            YAxis axis = getAxis(set.getAxisDependency());
            paint.setColor(set.getColor());
            if (set instanceof IBarDataSet) {
                float space = slot * ((IBarDataSet) set).getBarSpacePercent() / 100f;
                float barWidth = (slot - space) / barSets;
                float zero = valueToPixel(Math.max(axis.mAxisMinimum, 0f), axis);
                for (int i = 0; i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    float left = getPaddingLeft() + e.getXIndex() * slot + space / 2f + barIndex * barWidth;
                    float y = valueToPixel(e.getVal(), axis);
                    canvas.drawRect(left, Math.min(y, zero), left + barWidth, Math.max(y, zero), paint);
                }
                barIndex++;
            } else if (set instanceof ILineDataSet) {
                paint.setStrokeWidth(getTextPixels(((ILineDataSet) set).getLineWidth()));
                for (int i = 1; i < set.getEntryCount(); i++) {
                    Entry a = set.getEntryForIndex(i - 1);
                    Entry b = set.getEntryForIndex(i);
                    canvas.drawLine(getPaddingLeft() + (a.getXIndex() + 0.5f) * slot, valueToPixel(a.getVal(), axis),
                            getPaddingLeft() + (b.getXIndex() + 0.5f) * slot, valueToPixel(b.getVal(), axis), paint);
                }
            }
        }
        if (highlight != null) {
            // A fixed orange line marks the highlight, where the library uses the data set's own
            // highlight colour or, for bars, a shaded bar.
            paint.setColor(0xFFFF8000);
            paint.setStrokeWidth(getTextPixels(1f));
            float x = getPaddingLeft() + (highlight.getXIndex() + 0.5f) * slot;
            canvas.drawLine(x, getPaddingTop(), x, getHeight() - getPaddingBottom(), paint);
        }
    }

    private float getTextPixels(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }
}
