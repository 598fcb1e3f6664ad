/*
 * Holds one installation worker thread and passes on its progress, completion or error to
 * registered listeners on the Android main thread. createWorker resets the state and builds an
 * optical-eye or converter worker, but it does not start it; the first registerListener call while
 * the state is NEW starts the thread. The manager is itself the worker's WorkerListener. It keeps
 * the last progress, result or error, so a listener that registers later gets the current state
 * replayed straight away.
 */
package com.selvomex.readyapp.installation.mode;

import android.os.Handler;
import android.os.Looper;

import app.util.AppLog;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.radiosurvey.EndpointDevice;
import com.selvomex.readyapp.radiosurvey.RadioProtocol;
import com.selvomex.readyapp.installation.worker.C2ConverterWorker;
import com.selvomex.readyapp.installation.worker.DefaultDeviceFactory;
import com.selvomex.readyapp.installation.worker.DeviceFactory;
import com.selvomex.readyapp.installation.worker.OpticalEyeWorker;
import com.selvomex.readyapp.installation.worker.WorkerListener;
import com.selvomex.readyapp.installation.worker.WorkerStep;
import com.selvomex.readyapp.meter.DeviceRepository;
import com.selvomex.readyapp.model.DeviceCheckError;
import com.selvomex.readyapp.model.DeviceType;

import java.util.ArrayList;
import java.util.List;

public class InstallationModeManager implements WorkerListener {
    /**
     * These three collaborators are passed unchanged into each worker that createWorker builds.
     */
    private final MeterRepository meterDatabase;
    private final KmpConnection connectionProvider;
    private final DeviceRepository deviceRepository;
    /**
     * Guarded by synchronizing on the list itself in registerListener, in unregisterListener and
     * in every posted notification.
     */
    private final List<InstallationListener> listeners = new ArrayList<>();
    /**
     * Decides what registerListener does: NEW starts the thread; ACTIVE, COMPLETED and ERROR
     * replay cached values; INTERRUPTED matches no case, so nothing happens.
     */
    private WorkerState state = WorkerState.NEW;
    /**
     * These fields hold the last values the worker reported, kept so they can be replayed to
     * listeners that register later.
     */
    private int progress = 0;
    private WorkerStep step = WorkerStep.CONNECTING;
    private EndpointDevice result;
    private RadioProtocol resultType;
    private DeviceCheckError error = null;
    private boolean partial = true;
    private Thread workerThread;
    private final DeviceFactory workerFactory;

    public InstallationModeManager(
            MeterRepository meterDatabase,
            KmpConnection connectionProvider,
            DeviceRepository deviceRepository) {
        this.meterDatabase = meterDatabase;
        this.connectionProvider = connectionProvider;
        this.deviceRepository = deviceRepository;
        // A fixed factory; the worker uses it to map the meter's module type to an installation
        // mode device.
        this.workerFactory = new DefaultDeviceFactory();
    }

    /**
     * Interrupts and drops any previous thread, so a new worker never runs alongside the old one;
     * result, resultType and partial are left unchanged.
     */
    private void reset() {
        AppLog.logInfo("InstallationModeManager", "resetManager");
        progress = 0;
        step = WorkerStep.CONNECTING;
        error = null;
        state = WorkerState.NEW;
        if (workerThread != null) {
            workerThread.interrupt();
            workerThread = null;
        }
    }

    public void createWorker(DeviceType deviceType, KmpCommunicationDevice communicationDevice) {
        AppLog.logInfo("InstallationModeManager", "createWorker");
        if (deviceType == DeviceType.BCU && communicationDevice == null) {
            throw new IllegalArgumentException("kmpCommunicationDevice can't be null when using READy Converter (BCU)");
        }

        reset();

        // Only BTO and BCU get a thread. For any other type workerThread stays null after reset,
        // and registerListener then only adds the listener.
        switch (deviceType) {
            case BTO:
                workerThread = new Thread(new OpticalEyeWorker(meterDatabase, connectionProvider, deviceRepository, this, workerFactory));
                break;
            case BCU:
                workerThread = new Thread(new C2ConverterWorker(meterDatabase, connectionProvider, deviceRepository, communicationDevice, this, workerFactory));
                break;
        }
    }

    public void unregisterListener(InstallationListener listener) {
        AppLog.logInfo("InstallationModeManager", "onPause");
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void registerListener(InstallationListener listener) {
        AppLog.logInfo("InstallationModeManager", "onResume");

        synchronized (listeners) {
            // Duplicates are ignored, so registering the same listener again does not deliver each
            // event twice.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
        if (workerThread != null) {
            switch (state) {
                case NEW:
                    AppLog.logDebug("InstallationModeManager", "Starting worker thread");
                    state = WorkerState.ACTIVE;
                    // The thread starts here rather than in createWorker, so the first listener is
                    // already in the list before the worker can report anything.
                    workerThread.start();
                    break;
                case ACTIVE:
                    AppLog.logDebug("InstallationModeManager", "Worker thread already running");
                    // This replay runs directly on the calling thread, not through the main-thread
                    // handler.
                    listener.onProgress(progress, step);
                    break;
                case COMPLETED:
                    AppLog.logDebug("InstallationModeManager", "Worker thread completed, notifying new listener");
                    listener.onComplete(result, resultType, partial);
                    break;
                case ERROR:
                    AppLog.logDebug("InstallationModeManager", "Worker thread failed, notifying new listener");
                    listener.onError(error);
                    break;
            }
        }
    }

    public void cancel() {
        AppLog.logDebug("InstallationModeManager", "Task was cancelled!");
        if (workerThread != null) {
            workerThread.interrupt();
        }

        // The thread reference is kept. Because INTERRUPTED matches no case in registerListener,
        // later listeners get no replay until createWorker runs again.
        state = WorkerState.INTERRUPTED;
    }

    @Override
    public void onProgress(int progress, WorkerStep step) {
        // Called on the worker thread. The fields are written here and read only when the posted
        // Runnable runs, so a fast series of updates may deliver the latest values several times
        // instead of each value in turn.
        this.progress = progress;
        this.step = step;

        Handler uiThread = new Handler(Looper.getMainLooper());
        uiThread.post(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (InstallationListener listener: listeners) {
                        listener.onProgress(InstallationModeManager.this.progress, InstallationModeManager.this.step);
                    }
                }
            }
        });
    }

    @Override
    public void onComplete(EndpointDevice result, RadioProtocol resultType, boolean partial) {
        // The state is set before the post. A listener that registers in between gets onComplete
        // from the replay in registerListener and then again when the post runs.
        this.state = WorkerState.COMPLETED;
        this.result = result;
        this.resultType = resultType;
        this.partial = partial;

        AppLog.logInfo("InstallationModeManager", "onComplete sending to: " + listeners.size() + " listeners");
        Handler uiThread = new Handler(Looper.getMainLooper());
        uiThread.post(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (InstallationListener listener : listeners) {
                        listener.onComplete(InstallationModeManager.this.result, InstallationModeManager.this.resultType, InstallationModeManager.this.partial);
                    }
                }
            }
        });
    }

    @Override
    public void onError(final DeviceCheckError deviceCheckError) {
        error = deviceCheckError;
        state = WorkerState.ERROR;

        AppLog.logInfo("InstallationModeManager", "onError sending to: " + listeners.size() + " listeners");
        Handler uiThread = new Handler(Looper.getMainLooper());
        uiThread.post(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (InstallationListener listener: listeners) {
                        // Sends the argument of this call, not the field read later.
                        listener.onError(deviceCheckError);
                    }
                }
            }
        });
    }

    /**
     * The same callbacks as WorkerListener, but delivered on the main thread, except for the
     * replay in registerListener.
     */
    public interface InstallationListener {
        void onProgress(int progress, WorkerStep step);
        void onError(DeviceCheckError deviceCheckError);
        void onComplete(EndpointDevice result, RadioProtocol resultType, boolean partial);
    }

    private enum WorkerState {
        NEW,
        ACTIVE,
        COMPLETED,
        ERROR,
        INTERRUPTED
    }
}
