/*
 * Drives one meter session for logger reading: it opens the optical (BTO) or radio (BCU) link and
 * runs one Action at a time, sending its request frames and feeding replies back until the action
 * reports done, then persists the collected register values. startDeviceConfigRead must run first
 * to fill deviceConfig, which startLoggerReading needs; storeRetrievedData then saves the result
 * on a background task. Replies arrive through ConnectionListener, are posted to the main looper
 * and are handled in handleKmpResponse, which loops back into processAction. Progress, results and
 * errors reach callers through the RegisterListener list, while state and error keep the latest
 * outcome.
 */
package com.selvomex.readyapp.logger2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LogPrinter;

import com.selvomex.androidutils.reader.ConnectDeviceType;
import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.AppConfig;
import com.selvomex.readyapp.connection.ConnectionError;
import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.connection.ResponseListener;
import com.selvomex.readyapp.connection.ResponsesListener;
import com.selvomex.readyapp.kmp.authentication.OpticalAuthenticatedSession;
import com.selvomex.readyapp.kmp.authentication.OpticalAuthenticationManager;
import com.selvomex.readyapp.db.MeterDataStore;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.LoggerRegisterValue;
import com.selvomex.readyapp.db.model.LoggerType;
import com.selvomex.readyapp.logger.LoggerContract;
import com.selvomex.readyapp.loggerreader.action.Action;
import com.selvomex.readyapp.loggerreader.action.ActionListener;
import com.selvomex.readyapp.loggerreader.action.GetLoggerDeviceInfoAction;
import com.selvomex.readyapp.loggerreader.action.ProgressTracker;
import com.selvomex.readyapp.loggerreader.action.RegisterReadAction;
import com.selvomex.readyapp.loggermanager.registertable.DeviceFactory;
import com.selvomex.readyapp.loggermanager.registertable.RegisterTableSource;
import com.selvomex.readyapp.meter.DeviceRepository;
import com.selvomex.readyapp.util.TextUtils2;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.cache.MeterRepository;
import app.util.AppLog;
import app.meter.reader.model.DeviceAddress;
import kmp.message.RegisterId;
import app.module.ModuleTypeResponse;
import app.telegram.model.CommandWithByteId;
import app.telegram.model.KmpLinkLayer;
import app.telegram.model.KmpPacket;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class LoggerManager2 {
    protected ReaderManager connection;
    KmpConnection kmpHandler;
    LoggerContract loggerGraphManager;
    MeterRepository meterRepository;
    protected PersistenceManager database;
    DeviceRepository deviceSpecificationProvider;
    RegisterTableSource registerProvider;
    DeviceFactory registerTableProvider;
    MeterDataStore meterDataStore;
    /**
     * Result of the device-config read; startLoggerReading refuses to run while it is null.
     */
    protected RegisterStore deviceConfig;
    /**
     * Action whose requests are currently being sent; processAction, the timeout and
     * handleKmpResponse all act on it.
     */
    protected Action currentAction;
    protected LoggerManagerError error;
    protected RegisterReadAction loggerReadingAction;
    protected GetLoggerDeviceInfoAction deviceConfigAction;
    protected AsyncTask backgroundTask;
    private Handler handler;
    /**
     * Sends of the current request without an accepted reply; sendWithRetry gives up once it
     * exceeds 3, and an accepted reply in handleKmpResponse resets it to 0.
     */
    protected int retryCount = 0;
    private LoggerState state = LoggerState.Inactive;
    /**
     * Created by stopAction when noLatch is false and counted down by the next processAction; the
     * background store task waits on it before saving the device.
     */
    protected CountDownLatch actionLatch = null;
    protected final List<RegisterListener> listeners = new ArrayList<>();
    private boolean isActionRunning = false;
    /**
     * Set once a session reports onResponse and cleared by resetConnection; beginAction reuses an
     * open session instead of reconnecting.
     */
    private boolean isConnected = false;
    /**
     * Passed to stopAction when the current action completes; every beginAction call in this class
     * sets it to false.
     */
    private boolean disableConnectionAfterAction = false;
    /**
     * Fires when no reply arrived within the timeout started by sendWithRetry; calling
     * processAction resends the same request, which counts as another retry.
     */
    Runnable timeOutRunnable = new Runnable() {

        @Override
        public void run() {
            AppLog.logInfo("LoggerManager", "TimeOut: " + currentAction);
            if (currentAction != null) {
                processAction();
            }
        }
    };
    protected ConnectionListener connectionListener = new ConnectionListener();
    private ConnectDeviceType deviceType;
    private DeviceAddress meterInfo;

    public LoggerManager2(Context context) {
        ((App) context).getAppDatabase().inject(this);
    }

    /**
     * Central step of the action loop: it releases any waiting latch, reports progress, and then
     * either sends the current action's next request or, once the action is done, stops it without
     * creating a latch and delivers its result. The listener is fetched before stopAction so the
     * result still reaches it. With no current action, the running flag is simply cleared.
     */
    private void processAction() {
        AppLog.logInfo("LoggerManager", "actionLoop");
        if (AppConfig.isReleaseBuild) {
            if (handler != null) {
                handler.dump(new LogPrinter(Log.VERBOSE, "LoggerManager"), "");
            } else {
                AppLog.logWarn("LoggerManager", "mHandler is null");
            }
        }
        if (actionLatch != null) {
            actionLatch.countDown();
        }
        if (isActionRunning) {
            if (currentAction != null) {
                ActionListener listener = currentAction.getListener();
                if(listener != null) {
                    listener.onProgress(currentAction.getProgress());
                }
                if (!currentAction.isDone()) {
                    sendWithRetry(currentAction.getRequest());
                } else {
                    stopAction(disableConnectionAfterAction, true);
                    if(listener != null) {
                        listener.onResult(currentAction.getResult());
                    }
                }
            } else {
                isActionRunning = false;
            }
        }
    }

    private void clearTimeOut() {
        AppLog.logInfo("LoggerManager", "Enter : clearTimeOut");
        if (handler != null) {
            handler.removeCallbacks(timeOutRunnable);
        }
    }

    /**
     * Clearing isConnected makes the next beginAction go through startCommunication again.
     */
    private void resetConnection() {
        isConnected = false;
        kmpHandler.reset();
    }

    /**
     * Opens the link for the configured device type; the session reports back through
     * connectionListener, whose onResponse starts the action. BCU needs meterInfo and a cached
     * meter with a non-blank encryption key, and BTO needs the reader to report the BTO type as
     * ready. For any other device type no session is opened.
     */
    private void startCommunication() {
        if (deviceType == ConnectDeviceType.BCU) {
            if(meterInfo == null) {
                stopActionAndDisableComm();
                generateEventErrorType(ErrorReason.CommunicationConnectionLost);
                return;
            }
            CachedMeter meterBySerialNumber = meterRepository.getMeterBySerialNumber(meterInfo.label);
            if(meterBySerialNumber == null || TextUtils2.isNullOrBlank(meterBySerialNumber.encryptionKey)) {
                generateEventErrorType(ErrorReason.MeterCommunicationProblem);
            } else {
                KmpCommunicationDevice kmpCommunicationDevice = KmpCommunicationDevice.createForDevice(meterInfo, meterBySerialNumber.encryptionKey);
                kmpHandler.openC2RadioSession(300, connectionListener, kmpCommunicationDevice);
            }
        } else {
            if(deviceType == ConnectDeviceType.BTO && !connection.isTypeReady(ConnectDeviceType.BTO)) {
                stopActionAndDisableComm();
                generateEventErrorType(ErrorReason.CommunicationConnectionLost);
                return;
            }
            if(deviceType == ConnectDeviceType.BTO) {
                kmpHandler.openOpticalSession(10, connectionListener);
            }
        }
    }

    private void stopActionAndDisableComm() {
        stopAction(true, false);
    }

    public LoggerManagerError getError() {
        return error;
    }

    public LoggerState getState() {
        return state;
    }

    public void clearError() {
        error = null;
    }

    public void resetState() {
        state = LoggerState.Inactive;
    }

    /**
     * When an action is running, noLatch is false, so a latch is created that a pending store task
     * will wait on.
     */
    public void stop(boolean disableConnection) {
        AppLog.logInfo("LoggerManager", "Enter : stop: isActionAlreadyRunning: "+ isActionRunning + ", DisableComm: " + disableConnection);
        stopAction(disableConnection, !isActionRunning);
    }

    /**
     * Cancels the pending timeout and clears the running flag and retry count; currentAction
     * itself is kept.
     */
    private void stopAction(boolean disableConnection, final boolean noLatch) {
        if (AppConfig.isReleaseBuild) {
            Exception stacktrace = new Exception("Only in test-mode");
            stacktrace.fillInStackTrace();

            AppLog.logWarnWithThrowable("LoggerManager", "LoggerManager.stopAction() Call.stack: " + stacktrace, stacktrace);
        }
        clearTimeOut();
        isActionRunning = false;
        retryCount = 0;
        if (!noLatch) {
            actionLatch = new CountDownLatch(1);
        }
        if (disableConnection) {
            resetConnection();
        }
    }

    /**
     * Finishes a reading. A skipped read is stored directly if it is finished; otherwise the read
     * action's verify action runs first, and storing happens in its onResult. Passing null to
     * storeRetrievedData makes it take the values from loggerReadingAction.getResult().
     */
    public void validateAndStoreData() {
        AppLog.logInfo("LoggerManager", "Enter validateAndStoreData : " + loggerReadingAction);
        if (loggerReadingAction == null) {
            generateEventErrorType(ErrorReason.TechnicalProblem);
            return;
        }
        if (loggerReadingAction.isSkipped()) {
            if(!loggerReadingAction.isFinished()) {
                generateEventErrorType(ErrorReason.LoggerDataInvalid);
            } else {
                storeRetrievedData((List<LoggerRegisterValue>)null);
            }
            return;
        } else {
            Action<Boolean> action = loggerReadingAction.getVerifyAction();
            action.setListener(new ActionListener<Boolean>() {

                @Override
                public void onError(LoggerManagerError error) {
                    generateEventError(error);
                }

                @Override
                public void onResult(Boolean result) {
                    if(!loggerReadingAction.isFinished()) {
                        generateEventErrorType(ErrorReason.LoggerDataInvalid);
                    } else {
                        storeRetrievedData((List<LoggerRegisterValue>)null);
                    }
                }

                @Override
                public void onProgress(ProgressTracker progress) {
                }
            });
            startAction(action);
        }
    }

    /**
     * Starts a fresh session by clearing the config, the actions and the latch and cancelling a
     * running background task, then runs GetLoggerDeviceInfoAction. Its onResult stores the
     * RegisterStore in deviceConfig and fires onDeviceConfigRead. The first constructor argument
     * tells the action whether the link is optical (BTO).
     */
    public void startDeviceConfigRead() {
        AppLog.logInfo("LoggerManager", "Enter startGetDeviceConfig");
        deviceConfig = null;
        currentAction = null;
        loggerReadingAction = null;
        deviceConfigAction = null;
        actionLatch = null;

        if (backgroundTask != null && backgroundTask.getStatus() == AsyncTask.Status.RUNNING) {
            AppLog.logInfo("LoggerManager", "Cancelling PresentationPropertyReadTask");
            backgroundTask.cancel(true);
        }
        backgroundTask = null;

        try {
            state = LoggerState.GetDeviceConfigInProgress;
            deviceConfigAction = new GetLoggerDeviceInfoAction(
                    deviceType == ConnectDeviceType.BTO,
                    meterRepository, deviceSpecificationProvider, registerTableProvider, registerProvider);
            deviceConfigAction.setListener(new ActionListener<RegisterStore>() {
                @Override
                public void onError(LoggerManagerError error) {
                    stopActionAndDisableComm();
                    generateEventError(error);
                }

                @Override
                public void onResult(RegisterStore config) {
                    AppLog.logInfo("LoggerManager", "Completed startGetDeviceConfig: " + config);
                    state = LoggerState.GetDeviceConfigFinished;
                    currentAction = null;
                    deviceConfig = config;
                    generateEventDeviceConfigRead(config);
                }

                @Override
                public void onProgress(ProgressTracker progress) {
                    generateEventProgressUpdate(progress);
                }
            });
            startAction(deviceConfigAction);
        } catch (final Exception e) {
            AppLog.logError("LoggerManager", "Unable to startGetDeviceConfig: " + e, e);
            generateEventErrorType(ErrorReason.TechnicalProblem);
        }
    }

    private void startAction(Action action) {
        if(deviceType == ConnectDeviceType.BCU) {
            beginAction(action, false);
        } else {
            beginAction(action, false);
        }
    }

    /**
     * Saves the values and device data off the main thread through an AsyncTask, then ends the
     * optical session and reports the outcome. It needs loggerReadingAction, deviceConfig and
     * deviceConfigAction to be set, so it works only after a device-config read and a logger read.
     * Listener events from here are raised on the background thread.
     */
    protected void storeRetrievedData(final List<LoggerRegisterValue> loggerValues) {
        AppLog.logInfo("LoggerManager", "Enter storeRetrievedData");
        if (loggerReadingAction == null) {
            generateEventErrorType(ErrorReason.LoggerDataInvalid);
            return;
        }
        // A null argument means use what the read action collected.
        final List<LoggerRegisterValue> values = loggerValues != null ? loggerValues : loggerReadingAction.getResult();
        final CachedMeter meter = meterRepository.getMeterBySerialNumber(deviceConfig.name);
        final OpticalAuthenticatedSession session = deviceConfigAction.getOpticalSession();
        if (meter == null) {
            AppLog.logInfo("LoggerManager", "Could not find meter in database (shouldn't happen!)");
            generateEventErrorType(ErrorReason.LoggerDataInvalid);
            return;
        }
        backgroundTask = new AsyncTask() {

            @Override
            protected Object doInBackground(final Object[] param) {
                if (AppLog.isEnabled()) {
                    logRegisterValues(values);
                }

                // With no values, persisting is skipped, but the device save and session end below
                // still run before LoggerDataInvalid is reported.
                if (values.size() > 0) {
                    final List<String> obis = new ArrayList<>();
                    for (final LoggerRegisterValue value : values) {
                        // Collects each OBIS code once, in first-seen order; for example, codes A,
                        // B, A give the list [A, B] that is passed to setAvailableRegisters.
                        if(!obis.contains(value.obisCode)) {
                            obis.add(value.obisCode);
                        }
                    }

                    AppLog.logInfo("LoggerManager", "Persisting LogData");
                    try {
                        OrderExecutions.saveRegisterValues(database, meter.meterId, values);
                        AppLog.logInfo("LoggerManager", "LogData saved");
                    } catch (final SQLException e) {
                        AppLog.logError("LoggerManager", "Data could not be saved to the database", e);
                        generateEventErrorType(ErrorReason.TechnicalProblem);
                        // A failed save ends the task here, so the device save, the session end
                        // and the finished event are all skipped.
                        return null;
                    }

                    loggerGraphManager.setAvailableRegisters(obis);
                }

                AppLog.logInfo("LoggerManager", "Retrieving presentation properties from meter.");
                try {
                    if (actionLatch != null) {
                        try {
                            AppLog.logInfo("LoggerManager", "Wait for action to complete/terminate");
                            // The wait is twice the per-request timeout used by sendWithRetry:
                            // 45000 × 2 = 90000 ms for radio, 5000 × 2 = 10000 ms for optical.
                            // await returns after that time even if the latch was never counted
                            // down.
                            long period = 45000L;
                            if(deviceType == ConnectDeviceType.BTO) {
                                period = 5000L;
                            }
                            period *=2;
                            actionLatch.await(period, TimeUnit.MILLISECONDS);
                            actionLatch = null;
                            AppLog.logInfo("LoggerManager", "Action completed.");
                        } catch (final InterruptedException e) {
                            AppLog.logError("LoggerManager", "Error waiting for other action to finish: " + e, e);
                            Thread.currentThread().interrupt();
                            return null;
                        }
                    } else {
                        AppLog.logInfo("LoggerManager", "Action completed, no need to wait for the latch.");
                    }
                    deviceSpecificationProvider.saveDevice(meter);

                    AppLog.logInfo("LoggerManager", "Completed retrieval of presentation properties / device inventory from meter.");
                } catch (final Exception e) {
                    AppLog.logErrorWithThrowable("LoggerManager", "Unable to retrieve presentation properties for meter: " + e, e);
                }
                // The optical session obtained during the device-config read is closed by running
                // OpticalAuthenticationManager.authenticate with it; a failure is only logged.
                if (session != null) {
                    AppLog.logInfo("LoggerManager", "Ending optical authenticated session.");
                    final OpticalAuthenticationManager authManager = new OpticalAuthenticationManager(kmpHandler, session);
                    try {
                        authManager.authenticate();
                    } catch (final Exception e) {
                        AppLog.logErrorWithThrowable("LoggerManager", "Failed ending optical authenticated session: " + e, e);
                    }
                }

                if (values.size() > 0) {
                    state = LoggerState.LoggerReadingFinished;
                    generateEventLoggerReadingFinished();
                }
                else {
                    AppLog.logInfo("LoggerManager", "LoggerData not saved - no register values to save");
                    generateEventErrorType(ErrorReason.LoggerDataInvalid);
                }

                return null;
            }

        };
        backgroundTask.execute();
    }

    protected void generateEventMeterFound() {
        AppLog.logInfo("LoggerManager", "Enter : generateEventMeterFound");
        synchronized (listeners) {
            for (final RegisterListener listener : listeners) {
                listener.onMeterFound();
            }
        }
    }

    public RegisterStore getDeviceConfig() {
        return deviceConfig;
    }

    private void startTimeOut(final long timeout) {
        AppLog.logInfo("LoggerManager", "Enter : startTimeOut: " + timeout);
        if (handler != null) {
            handler.removeCallbacks(timeOutRunnable);
            handler.postDelayed(timeOutRunnable, timeout);
        }
    }

    /**
     * Adding the same listener twice has no effect; the list is guarded by its own lock, as is
     * each event loop in this class.
     */
    public void registerLoggerManagerListener(final RegisterListener listener) {
        AppLog.logInfo("LoggerManager", "Enter : registerLoggerManagerListener");
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void reportErrorType(final ErrorReason errorType) {
        setError(new LoggerManagerError(errorType));
    }

    /**
     * Unlike generateEventError, this records the error and the Error state without notifying any
     * listener.
     */
    public void setError(final LoggerManagerError errorObject) {
        state = LoggerState.Error;
        error = errorObject;
    }

    public void generateEventErrorType(final ErrorReason errorType) {
        generateEventError(new LoggerManagerError(errorType));
    }

    public void generateEventError(final LoggerManagerError error) {
        AppLog.logInfo("LoggerManager", "Enter : generateEventError : " + error);
        state = LoggerState.Error;
        this.error = error;
        synchronized (listeners) {
            for (final RegisterListener listener : listeners) {
                listener.onError(error);
            }
        }
    }

    protected void generateEventProgressUpdate(final ProgressTracker progressUpdate) {
        AppLog.logInfo("LoggerManager", "Enter : generateEventProgressUpdate : " + progressUpdate.getCount() + " / " + progressUpdate.getTotal());
        synchronized (listeners) {
            for (final RegisterListener listener : listeners) {
                listener.onProgressUpdate(progressUpdate);
            }
        }
    }

    protected void generateEventDeviceConfigRead(final RegisterStore config) {
        AppLog.logInfo("LoggerManager", "Enter : generateEventDeviceConfigRead : " + config);
        synchronized (listeners) {
            for (final RegisterListener listener : listeners) {
                listener.onDeviceConfigRead(config);
            }
        }
    }

    protected void generateEventLoggerReadingFinished() {
        AppLog.logInfo("LoggerManager", "Enter : generateEventLoggerReadingFinished");
        synchronized (listeners) {
            for (final RegisterListener listener : listeners) {
                listener.onLoggerReadingFinished();
            }
        }
    }

    protected void generateEventMeterConnected() {
        AppLog.logInfo("LoggerManager", "Enter : generateEventMeterConnected");
        synchronized (listeners) {
            for (final RegisterListener listener : listeners) {
                listener.onMeterConnected();
            }
        }
    }

    public void unregisterLoggerManagerListener(final RegisterListener listener) {
        AppLog.logInfo("LoggerManager", "Enter : unregisterLoggerManagerListener");
        synchronized (listeners) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    private void sendFrame(final KmpLinkLayer frame) {
        kmpHandler.sendCommandAsync(connectionListener, frame);
    }

    /**
     * Starts the timeout before each send: 5 s for optical, 45 s otherwise. Since retryCount
     * starts at 0, four sends go out; the fifth attempt, at count 4, stops the action, resets the
     * link and raises CommunicationProblem.
     */
    protected void sendWithRetry(final KmpLinkLayer request) {
        AppLog.logInfo("LoggerManager", "sendKmpData: RetryCount = " + retryCount);
        if (retryCount > 3) {
            stopActionAndDisableComm();
            generateEventErrorType(ErrorReason.CommunicationProblem);
            retryCount = 0;
        } else {
            if(deviceType == ConnectDeviceType.BTO) {
                startTimeOut(5000L);
            } else {
                startTimeOut(45000);
            }
            retryCount++;
            sendFrame(request);
        }
    }

    void logRegisterValues(final List<LoggerRegisterValue> registerValues) {
        for (final LoggerRegisterValue value : registerValues) {
            AppLog.logInfo("LoggerManager", String.format(
                    Locale.getDefault(),
                    "RegInfo - time: %s, type: %s, loggerId: %d, obis: %s, value: %s, unit: %s, originValue: %s, originScale: %d, originUnit: %s",
                    value.loggerTime, value.loggerType, value.loggerId, value.obisCode, value.value, value.unit, value.originValue, value.originScale, value.originUnit));
        }
    }

    /**
     * Feeds one reply to the current action, and only a reply the action accepts resets
     * retryCount. An exception is logged and treated like a rejected reply; processAction then
     * resends or advances.
     */
    protected void handleKmpResponse(final CommandWithByteId kmpResponse) {
        clearTimeOut();
        try {
            if(currentAction != null) {
                final boolean success = currentAction.handleResponse(kmpResponse);
                if(success) {
                    retryCount =0;
                }
            }
        } catch (final Exception e) {
            AppLog.logError("LoggerManager", "Invalid Kmp response frame", e);
        }
        processAction();
    }

    /**
     * Reads the given registers after first checking the meter's serial number against
     * deviceConfig.name: the verify action runs first, and only when it returns true does its
     * onResult start loggerReadingAction. A false result raises WrongMeterNumber and drops the
     * connection. More than 12 register ids, or a missing device config, are refused before
     * anything is sent.
     */
    public void startLoggerReading(final LoggerType loggerType, final List<RegisterId> registerIds) {
        AppLog.logInfo("LoggerManager", "Enter startLoggerReading : " + loggerType + " Registers: " + Arrays.toString(registerIds.toArray()));
        loggerReadingAction = null;
        if (deviceConfig == null) {
            AppLog.logVerbose("LoggerManager", "Cannot start logger reading without device config.");
            generateEventErrorType(ErrorReason.TechnicalProblem);
            return;
        }
        if (registerIds.size() > 12) {
            AppLog.logVerbose("LoggerManager", "Cannot start logger reading with more than 12 registres selected.");
            generateEventErrorType(ErrorReason.WrongRegistersCount);
            return;
        }
        try {
            state = LoggerState.LoggerReadingInProgress;
            // The read action is created here but started only after verification succeeds.
            loggerReadingAction = deviceConfig.createSelection().createReadAction(loggerType, registerIds);
            loggerReadingAction.setListener(new ActionListener<List<LoggerRegisterValue>>() {

                @Override
                public void onError(LoggerManagerError error) {
                    stopActionAndDisableComm();
                    generateEventError(error);
                }

                @Override
                public void onResult(List<LoggerRegisterValue> result) {
                    // currentAction is cleared before storing, so a timeout firing later finds
                    // nothing to resend.
                    if(loggerReadingAction.isFinished()) {
                        currentAction = null;
                        storeRetrievedData(result);
                    } else {
                        generateEventErrorType(ErrorReason.LoggerDataInvalid);
                    }
                }

                @Override
                public void onProgress(ProgressTracker progress) {
                    generateEventProgressUpdate(progress);
                }
            });
            Action<Boolean> action = deviceConfig.createSelection().createVerifyAction(deviceConfig.name);
            action.setListener(new ActionListener<Boolean>() {
                @Override
                public void onError(LoggerManagerError error) {
                    stopActionAndDisableComm();
                    generateEventError(error);
                }

                @Override
                public void onResult(Boolean result) {
                    AppLog.logInfo("LoggerManager", "Completed verify serialnumber: " + result);
                    if (!result) {
                        generateEventErrorType(ErrorReason.WrongMeterNumber);
                        resetConnection();
                    } else {
                        startAction(loggerReadingAction);
                    }
                }

                @Override
                public void onProgress(ProgressTracker progress) {

                }
            });
            beginAction(action, false);
        } catch (final Exception e) {
            AppLog.logError("LoggerManager", "Unable to start logger reading: " + e, e);
            generateEventErrorType(ErrorReason.TechnicalProblem);
        }
    }

    /**
     * Creates a Handler on the calling thread's Looper for the timeouts, so this must run on a
     * Looper thread. With a live session the first request goes out at once. Otherwise state
     * becomes ConnectingToMeter, onMeterFound fires and startCommunication opens the link.
     */
    private void beginAction(final Action action, boolean disableConnection) {
        handler = new Handler();

        currentAction = action;
        isActionRunning = true;
        retryCount = 0;
        disableConnectionAfterAction = disableConnection;
        if (isConnected) {
            processAction();
        } else {
            state = LoggerState.ConnectingToMeter;
            generateEventMeterFound();
            startCommunication();
        }
    }

    public void setDeviceType(ConnectDeviceType type) {
        deviceType = type;
    }

    public void setMeterInfo(DeviceAddress device) {
        meterInfo = device;
    }
    
    /**
     * Receives link events for the active session: connection opened, reply packets and connection
     * errors.
     */
    protected class ConnectionListener implements ResponseListener, ResponsesListener {

        @Override
        public void onResponse(final ModuleTypeResponse response) {
            AppLog.logDebug("LoggerManager", "Got onMeterConnected, starting action");
            // The state chosen records which kind of action the connection was opened for.
            state = currentAction == deviceConfigAction ? LoggerState.GetDeviceConfigInProgress : LoggerState.LoggerReadingInProgress;
            isConnected = true;
            generateEventMeterConnected();
            processAction();
        }

        @Override
        public void onResponses(List<KmpPacket> packets) {
            // Replies are moved to the main looper, so reply handling runs on the main thread with
            // each packet's command handled in arrival order.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    for (KmpPacket packet : packets) {
                        handleKmpResponse((CommandWithByteId)packet.command);
                    }
                }
            });
        }

        @Override
        public void onError(final ConnectionError event) {
            AppLog.logTrace("LoggerManager", "Got KmpCommunicationEvent: " + event);
            // Any connection error stops the action, resets the link and creates a latch, then
            // raises CommunicationProblem.
            stopActionAndDisableComm();
            if (event == ConnectionError.InitializationFailed) {
                generateEventErrorType(ErrorReason.CommunicationProblem);
            } else {
                generateEventErrorType(ErrorReason.CommunicationProblem);
            }
        }
    }
}
