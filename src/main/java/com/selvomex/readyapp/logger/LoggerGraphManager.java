package com.selvomex.readyapp.logger;

import android.os.Handler;
import android.os.Looper;

import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.LoggerType;
import com.selvomex.readyapp.logger2.LoggerManager;

import app.util.AppLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;

/**
 * Loads the stored logger values of a meter into GraphData according to the LoggerGraphConfig.
 * Database work runs on one background thread; views are told on the main thread.
 */
public class LoggerGraphManager implements LoggerContract {
    private static final String TAG = "LoggerGraphManager";

    @Inject
    PersistenceManager database;

    private final LoggerGraphConfig config = new LoggerGraphConfig();
    private GraphData data = new GraphData();
    private final List<ProgressListener> viewCallbacks = new ArrayList<>();
    private DataListener dataListener;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean refreshing;

    public LoggerGraphManager(PersistenceManager database) {
        this.database = database;
    }

    @Override
    public void setViewCallback(ProgressListener mvpListener) {
        synchronized (viewCallbacks) {
            if (!viewCallbacks.contains(mvpListener)) viewCallbacks.add(mvpListener);
        }
    }

    @Override
    public void removeViewCallback(ProgressListener mvpListener) {
        synchronized (viewCallbacks) {
            viewCallbacks.remove(mvpListener);
        }
    }

    @Override
    public void setDataListener(DataListener dataListener) {
        this.dataListener = dataListener;
    }

    /**
     * No export runs through this manager.
     */
    @Override
    public boolean isExporting() {
        return false;
    }

    @Override
    public boolean isRefreshing() {
        return refreshing;
    }

    @Override
    public boolean isInitialized() {
        return config.loaded;
    }

    /**
     * Drops the plotted data after the selection changed, so the graph is built again.
     */
    @Override
    public void showError(CachedMeter meter) {
        clearData(meter);
        if (dataListener != null) dataListener.onSelectionChanged(false);
    }

    @Override
    public void clearData(CachedMeter selectedData) {
        data.reset();
        data.selectedData = selectedData;
    }

    /**
     * Loads the logger types and registers stored for the meter into the configuration.
     */
    @Override
    public void showData(CachedMeter meter) {
        if (meter == null) return;
        config.reset();
        config.meterId = meter.meterId;
        config.availableLoggerTypes.addAll(LoggerManager.getLoggerTypes(meter.meterId, database));
        if (!config.availableLoggerTypes.isEmpty()) {
            showLoggerType(config.availableLoggerTypes.get(0));
        }
        config.loaded = true;
        if (dataListener != null) dataListener.onReset();
    }

    @Override
    public void showLoggerType(LoggerType loggerType) {
        config.selectedLoggerType = loggerType;
        config.selectedRegisters.clear();
        config.availableObisValuePresentations.clear();
        if (loggerType != null && config.meterId >= 0) {
            config.availableObisValuePresentations.addAll(LoggerManager.getRegisters(config.meterId, loggerType, database));
        }
    }

    @Override
    public void showLoading(CachedMeter data) {
        buildGraph(data);
    }

    @Override
    public void showGraph(CachedMeter data, LoggerType loggerType, String range, String barTitle) {
        AppLog.logInfo(TAG, "showGraph " + loggerType + " " + range + " - " + barTitle);
        if (!config.loaded || config.meterId != data.meterId) {
            showData(data);
        }
        if (loggerType != null && loggerType != config.selectedLoggerType) {
            showLoggerType(loggerType);
        }
        buildGraph(data);
    }

    @Override
    public void updateData(CachedMeter data) {
        buildGraph(data);
    }

    @Override
    public void refreshGraph(CachedMeter data) {
        buildGraph(data);
    }

    /**
     * Called after a logger read stored new values: the configuration is loaded again on next use.
     */
    @Override
    public void setAvailableRegisters(List<String> registerLabels) {
        AppLog.logInfo(TAG, "New logger registers: " + registerLabels);
        config.loaded = false;
    }

    @Override
    public void displayGraph(CachedMeter data) {
        buildGraph(data);
    }

    @Override
    public boolean isEmpty() {
        return data.dataSets.isEmpty();
    }

    @Override
    public boolean isDataAvailable() {
        return !data.dataSets.isEmpty() && data.labels != null;
    }

    @Override
    public LoggerGraphConfig getGraphConfig() {
        return config;
    }

    @Override
    public GraphData getData() {
        return data;
    }

    private void buildGraph(final CachedMeter meter) {
        if (meter == null) return;
        refreshing = true;
        notifyProgress(true);
        executor.execute(() -> {
            GraphData built = null;
            try {
                built = LoggerManager.buildChartData(meter, database, config);
            } catch (RuntimeException e) {
                AppLog.logError(TAG, "Failed to build logger graph", e);
            }
            final GraphData result = built;
            mainHandler.post(() -> {
                if (result != null) {
                    result.selectedRange = config.rangeType;
                    data = result;
                }
                refreshing = false;
                notifyProgress(false);
                if (dataListener != null) dataListener.onSelectionChanged(result != null);
            });
        });
    }

    private void notifyProgress(boolean running) {
        List<ProgressListener> listeners;
        synchronized (viewCallbacks) {
            listeners = new ArrayList<>(viewCallbacks);
        }
        for (ProgressListener listener : listeners) {
            if (running) {
                listener.setSelected(true);
            } else {
                listener.dismiss();
            }
        }
    }
}
