/*
 * Declares what a logger graph component offers, together with two callback interfaces.
 * ProgressListener lets a view follow loading and data completion. DataListener is told when the
 * registers, the logger types or the loading state change. Implementations expose their current
 * LoggerGraphConfig and GraphData through getGraphConfig and getData.
 */
package com.selvomex.readyapp.logger;

import com.selvomex.readyapp.db.model.LoggerType;
import com.selvomex.readyapp.cache.CachedMeter;

import java.util.List;

public interface LoggerContract
{
    interface ProgressListener {
        void setLoading(boolean loading);
        void onDataLoaded();
    }
    interface DataListener {
        void onRegistersChanged();
        void onLoggerTypesChanged();
        void onLoadingChanged(boolean loading);
    }

    /**
     * Paired with removeViewCallback, which takes the same listener to detach it.
     */
    void setViewCallback(ProgressListener mvpListener);

    void removeViewCallback(ProgressListener mvpListener);

    void setDataListener(DataListener dataListener);

    boolean isExporting();

    boolean isRefreshing();

    boolean isInitialized();

    void resetGraph(CachedMeter meter);

    void clearData(CachedMeter selectedData);

    void loadGraphConfig(CachedMeter data);

    void showLoggerType(LoggerType loggerType);

    void showLoading(CachedMeter data);

    void showGraph(CachedMeter data, LoggerType loggerType, String range, String barTitle);

    void updateData(CachedMeter data);

    void refreshGraph(CachedMeter data);

    void setAvailableRegisters(List<String> registerLabels);

    void displayGraph(CachedMeter data);

    boolean isEmpty();

    boolean isDataAvailable();

    LoggerGraphConfig getGraphConfig();

    GraphData getData();
}
