/*
 * Keeps the parameters that decide how logger data is plotted and that are needed to plot it
 * again. These are the chosen logger type and registers, the types and registers available, the
 * time window, the meter and the scaling. reset empties the lists in place, sets loaded to false,
 * autoScale to true, meterId to -1 and both dates to 0. rangeType and sampleCount keep their
 * values across reset. toString builds a multi-line summary with CRLF line endings.
 */
package com.selvomex.readyapp.logger;

import com.selvomex.readyapp.db.model.LoggerType;
import com.selvomex.readyapp.util.RegisterFormatter.RegisterDescriptor;

import java.util.ArrayList;
import java.util.List;

/*
    Graph Configuration helper class.
    Contains plot parameters and conditions required to replot
    the data.
 */
public class LoggerGraphConfig
{
    public boolean loaded;
    public LoggerType selectedLoggerType;
    public GraphPeriod rangeType;
    public List<RegisterDescriptor> selectedRegisters;
    public List<LoggerType> availableLoggerTypes;
    public List<RegisterDescriptor> availableObisValuePresentations;

    public long startDate;
    public long endDate;

    public long meterId;
    /**
     * Starts as true and reset sets it back to true, while loaded is reset to false.
     */
    public boolean autoScale = true;
    public int sampleCount;

    /**
     * DEFAULT is the starting period here and in GraphData.
     */
    public enum GraphPeriod {
        DEFAULT,
        DAY,
        WEEK,
        MONTH
    }

    /**
     * meterId, startDate, endDate and sampleCount stay at the Java default of 0 here, whereas
     * reset sets meterId to -1.
     */
    public LoggerGraphConfig() {
        loaded = false;
        selectedLoggerType = null;
        rangeType = GraphPeriod.DEFAULT;
        selectedRegisters = new ArrayList<>();
        availableLoggerTypes = new ArrayList<>();
        availableObisValuePresentations = new ArrayList<>();
    }

    public void reset() {
        loaded = false;
        endDate = 0L;
        startDate = 0L;
        meterId = -1L;
        selectedLoggerType = null;
        selectedRegisters.clear();
        availableLoggerTypes.clear();
        availableObisValuePresentations.clear();
        autoScale = true;
    }
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("LoggerGraphConfig\r\n");
        sb.append("startDate: ").append(this.startDate).append(" endDate: ").append(this.endDate).append("\r\n");
        sb.append("MeterId: ").append(this.meterId).append("\r\n");
        // A null selectedLoggerType is written as "null".
        sb.append("selectedLoggerType: ").append(this.selectedLoggerType).append("\r\n");
        // Each list section prints its size in brackets, then the entries, each followed by a
        // space, before the CRLF. An empty list prints only a count of 0.
        sb.append("selectedRegisters: (").append(this.selectedRegisters.size()).append(") :");
        for (RegisterDescriptor reg : this.selectedRegisters) {
            // Register descriptors appear by label only.
            sb.append(reg.label + " ");
        }
        sb.append("\r\n");
        sb.append("availableObisValuePresentations: (").append(this.availableObisValuePresentations.size()).append(") :");
        for (RegisterDescriptor reg : this.availableObisValuePresentations) {
            sb.append(reg.label + " ");
        }
        sb.append("\r\n");
        sb.append("availableLoggerTypes: (").append(this.availableLoggerTypes.size()).append(") :");
        for (LoggerType type : this.availableLoggerTypes) {
            // Logger types are shown through their own toString.
            sb.append(type.toString() + " ");
        }
        sb.append("\r\n");

        return sb.toString();

    }
}
