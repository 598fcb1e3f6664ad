/*
 * Holds the state of one logger graph: the date-range registers, the styled data sets and labels
 * to draw, and the selected meter, entry and period. The constructor and reset both set index -1,
 * no selected data and the DEFAULT period. reset also sets the meter id to -1 and the labels to
 * null, and it empties the existing lists in place instead of replacing them.
 */
package com.selvomex.readyapp.logger;

import com.selvomex.readyapp.logger2.DateRange;
import com.selvomex.readyapp.cache.CachedMeter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class GraphData
{
    public List<DateRange> registers;
    public List<DataSetStyle> dataSets;
    public String[] labels;
    public boolean enabled;
    /**
     * The value -1 is used both on construction and after reset.
     */
    public int selectedIndex;
    public long selectedMeterId;
    public CachedMeter selectedData;
    public LoggerGraphConfig.GraphPeriod selectedRange;

    public GraphData()
    {
        registers = new ArrayList<>();
        dataSets = new ArrayList<>();
        enabled = true;
        selectedIndex = -1;
        selectedData = null;
        selectedRange = LoggerGraphConfig.GraphPeriod.DEFAULT;

    }

    public void reset() {
        labels = null;
        dataSets.clear();
        registers.clear();
        selectedIndex = -1;
        selectedMeterId = -1L;
        selectedData = null;
        selectedRange = LoggerGraphConfig.GraphPeriod.DEFAULT;
    }
    /**
     * One plotted series with its labels, values, colour name, line width and point flag. A new
     * instance is named "DataSet", has an empty colour name and width 0, and draws no points.
     */
    public static class DataSetStyle {
        public String dataSetName;
        public String[] seriesLabels;
        public BigDecimal[] values;
        public String colorName;
        public int lineWidth;
        public boolean drawPoints;

        public DataSetStyle()
        {
            dataSetName = "DataSet";
            colorName = "";
            lineWidth = 0;
            drawPoints = false;

        }

    }
}
