package com.selvomex.readyapp.logger;

import android.os.Handler;
import android.os.Looper;

import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.LoggerRegisterValue;
import com.selvomex.readyapp.db.model.LoggerType;
import com.selvomex.readyapp.logger2.LoggerManager;
import com.selvomex.readyapp.util.RegisterFormatter.RegisterDescriptor;
import com.selvomex.readyapp.util.SimpleDateUtils;

import app.util.AppLog;

import java.text.ParseException;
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
    /** The register selector offers at most this many registers (LoggerGraphConfigFragment). */
    private static final int MAX_REGISTERS = 2;

    @Inject
    PersistenceManager database;

    private final LoggerGraphConfig config = new LoggerGraphConfig();
    private GraphData data = new GraphData();
    private final List<ProgressListener> viewCallbacks = new ArrayList<>();
    private DataListener dataListener;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean refreshing;
    /** OBIS codes of the registers the last logger read stored: the default selection. */
    private volatile List<String> readRegisters = new ArrayList<>();
    /** Set by a logger read (on its thread): the next load selects the read's registers. */
    private volatile boolean newRead;

    public LoggerGraphManager(PersistenceManager database) {
        this.database = database;
    }

    /**
     * The view is told the current state at once: loading still runs, or loading is done.
     */
    @Override
    public void setViewCallback(ProgressListener mvpListener) {
        synchronized (viewCallbacks) {
            if (!viewCallbacks.contains(mvpListener)) viewCallbacks.add(mvpListener);
        }
        if (refreshing) {
            mvpListener.setLoading(true);
        } else {
            mvpListener.onDataLoaded();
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
    public void resetGraph(CachedMeter meter) {
        clearData(meter);
        if (dataListener != null) dataListener.onLoadingChanged(false);
    }

    @Override
    public void clearData(CachedMeter selectedData) {
        data.reset();
        data.selectedData = selectedData;
    }

    /**
     * Loads the logger types and registers stored for the meter into the configuration, and the
     * span of its stored values as the date range. For the same meter the logger type and the
     * registers selected before are kept while the meter still has them, unless a logger read came
     * in since.
     */
    @Override
    public void loadGraphConfig(CachedMeter meter) {
        if (meter == null) return;
        boolean sameMeter = config.meterId == meter.meterId && !newRead;
        newRead = false;
        LoggerType previousType = sameMeter ? config.selectedLoggerType : null;
        List<RegisterDescriptor> previousRegisters = sameMeter ? new ArrayList<>(config.selectedRegisters) : new ArrayList<RegisterDescriptor>();
        config.reset();
        config.meterId = meter.meterId;
        List<LoggerType> types = LoggerManager.getLoggerTypes(meter.meterId, database);
        if (types != null) config.availableLoggerTypes.addAll(types);
        List<LoggerRegisterValue> values = LoggerManager.getMeterValues(meter.meterId, database);
        if (values != null && !values.isEmpty()) {
            setRange(values.get(0).loggerTime, values.get(values.size() - 1).loggerTime);
        }
        if (!config.availableLoggerTypes.isEmpty()) {
            config.selectedRegisters.addAll(previousRegisters);
            showLoggerType(config.availableLoggerTypes.contains(previousType) ? previousType : config.availableLoggerTypes.get(0));
        }
        config.loaded = true;
        if (dataListener != null) {
            dataListener.onLoggerTypesChanged();
            dataListener.onRegistersChanged();
        }
    }

    /**
     * Loads the registers stored for the logger type. Selected registers that the type also has
     * stay selected; when none does, the default registers are selected: those the last logger read
     * stored, else the first register of the type.
     */
    @Override
    public void showLoggerType(LoggerType loggerType) {
        config.selectedLoggerType = loggerType;
        config.availableObisValuePresentations.clear();
        if (loggerType != null && config.meterId >= 0) {
            List<RegisterDescriptor> registers = LoggerManager.getRegisters(config.meterId, loggerType, database);
            if (registers != null) config.availableObisValuePresentations.addAll(registers);
        }
        config.selectedRegisters.retainAll(config.availableObisValuePresentations);
        if (config.selectedRegisters.isEmpty()) {
            for (String code : readRegisters) {
                for (RegisterDescriptor register : config.availableObisValuePresentations) {
                    if (register.code.equals(code) && config.selectedRegisters.size() < MAX_REGISTERS) {
                        config.selectedRegisters.add(register);
                    }
                }
            }
        }
        if (config.selectedRegisters.isEmpty() && !config.availableObisValuePresentations.isEmpty()) {
            config.selectedRegisters.add(config.availableObisValuePresentations.get(0));
        }
    }

    @Override
    public void showLoading(CachedMeter data) {
        buildGraph(data);
    }

    /**
     * range and barTitle only name what a read logged: the loaded configuration spans all stored
     * values of the meter, which includes them (a read in one chunk gives the same time for both).
     */
    @Override
    public void showGraph(CachedMeter data, LoggerType loggerType, String range, String barTitle) {
        AppLog.logInfo(TAG, "showGraph " + loggerType + " " + range + " - " + barTitle);
        if (data == null) return;
        if (!config.loaded || config.meterId != data.meterId) {
            loadGraphConfig(data);
        }
        if (loggerType != null && loggerType != config.selectedLoggerType && config.availableLoggerTypes.contains(loggerType)) {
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
        readRegisters = new ArrayList<>(registerLabels);
        newRead = true;
        config.loaded = false;
    }

    @Override
    public void displayGraph(CachedMeter data) {
        buildGraph(data);
    }

    /**
     * True while the configuration is not loaded yet or a graph is being built: there is nothing
     * to offer yet, and the views show their waiting state.
     */
    @Override
    public boolean isEmpty() {
        return !config.loaded || refreshing;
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
        if (!config.loaded || config.meterId != meter.meterId) {
            loadGraphConfig(meter);
        }
        refreshing = true;
        notifyProgress(true);
        if (dataListener != null) dataListener.onLoadingChanged(true);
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
                if (dataListener != null) dataListener.onLoadingChanged(false);
            });
        });
    }

    /** Sets the date range from two logger times, the earlier one as start. */
    private void setRange(String from, String to) {
        try {
            long a = SimpleDateUtils.parseDate(from).getTime();
            long b = SimpleDateUtils.parseDate(to).getTime();
            config.startDate = Math.min(a, b);
            config.endDate = Math.max(a, b);
        } catch (ParseException e) {
            AppLog.logError(TAG, "Not a logger time: " + from + " - " + to, e);
        }
    }

    private void notifyProgress(boolean running) {
        List<ProgressListener> listeners;
        synchronized (viewCallbacks) {
            listeners = new ArrayList<>(viewCallbacks);
        }
        for (ProgressListener listener : listeners) {
            if (running) {
                listener.setLoading(true);
            } else {
                listener.onDataLoaded();
            }
        }
    }
}
