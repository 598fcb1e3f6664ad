/*
 * Runs a device check on a background thread and reports to a single listener on the main thread.
 * checkDevice publishes SETTING_INSTALLATION_MODE and starts a worker. The worker takes the
 * current Unix time in seconds as the install frame id, asks a DeviceCheckHandler to set install
 * mode, then polls for matching frames up to 12 times with 8 s pauses. The worker writes the
 * state, error and result fields, which the getters read, and every change also posts a listener
 * callback. reset interrupts the worker, detaches the listener, resets the connection and the
 * reader, and clears everything back to IDLE.
 */
package com.selvomex.readyapp.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.util.AppLog;

import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.error.WrappedException;

public class DeviceCheckManager implements DeviceCheckService {

    private Context context;
    private KmpConnection connection;
    private ReaderManager reader;
    private DeviceCheckState state = DeviceCheckState.IDLE;
    private DeviceCheckListener listener;
    private DeviceCheckError error = DeviceCheckError.NONE;
    private DeviceData result;
    /**
     * Holds the most recently started worker; reset interrupts only this one.
     */
    private Thread thread;

    public DeviceCheckManager(Context context, KmpConnection connection, ReaderManager reader) {
        this.context = context;
        this.connection = connection;
        this.reader = reader;
    }

    @Override
    public void setListener(DeviceCheckListener listener) {
        this.listener = listener;
    }

    @Override
    public void clearListener() {
        this.listener = null;
    }

    @Override
    public DeviceCheckError getError() {
        return error;
    }

    @Override
    public DeviceData getResult() {
        return result;
    }

    @Override
    public DeviceCheckState getState() {
        return state;
    }

    /**
     * Returns as soon as the worker has started; the outcome arrives later through the state
     * fields and the listener.
     */
    @Override
    public void checkDevice(KmpCommunicationDevice deviceInfo) {
        try {
            checkDeviceInternal(deviceInfo);
        } catch (WrappedException e) {
            onError(DeviceCheckError.COMMUNICATION_ERROR_METER);
        }
    }

    /**
     * Because the listener is cleared first, any later onX calls from the worker post nothing.
     * Callbacks that were already posted still reach the listener captured when they were posted.
     */
    @Override
    public void reset() {
        clearListener();
        if (thread != null) {
            thread.interrupt();
        }
        resetConnection();
        state = DeviceCheckState.IDLE;
        error = DeviceCheckError.NONE;
        result = null;
    }

    private void resetConnection() {
        AppLog.logDebug("DeviceCheckManager", "Resetting connection and stopping MBus data.");
        connection.reset();
        reader.stopMbusData();
    }

    private void checkDeviceInternal(KmpCommunicationDevice deviceInfo) throws WrappedException {
        AppLog.logInfo("DeviceCheckManager", "checkDevice: "+deviceInfo.serialNumber);
        // The state is set before the thread starts, so getState already reports
        // SETTING_INSTALLATION_MODE when checkDevice returns.
        onEvent(DeviceCheckState.SETTING_INSTALLATION_MODE);

        // Each check gets its own DeviceCheckHandler, built over the shared connection.
        thread = new Thread(new DeviceCheckThread(new DeviceCheckHandler(context, connection), deviceInfo));
        thread.start();
    }

    private class DeviceCheckThread implements Runnable {
        private final KmpCommunicationDevice deviceInfo;
        private DeviceChecker handler;

        DeviceCheckThread(DeviceChecker handler, KmpCommunicationDevice deviceInfo) {
            this.handler = handler;
            this.deviceInfo = deviceInfo;
        }

        @Override
        public void run() {
            try {
                // Seconds since the epoch, truncated to int; for example, 1,000,000,500 ms gives
                // an id of 1,000,000. The same id is written to the meter and then matched against
                // the server records.
                int installFrameId = currentTimeSeconds();

                // Put the device in install mode
                AppLog.logInfo("DeviceCheckManager", "Install frame id generated: "+installFrameId);
                boolean isInInstallMode = setInstallMode(deviceInfo, installFrameId);
                AppLog.logInfo("DeviceCheckManager", "Is in install mode: "+isInInstallMode);

                if(!isInInstallMode) {
                    onError(DeviceCheckError.COULD_NOT_SET_METER_IN_INSTALLATION_MODE_AMI);
                    return;
                }

                onEvent(DeviceCheckState.POLLING_DEVICE_INSTALL_FRAME);

                // Poll for the install frame, stopping on the first error
                DeviceData deviceData = null;
                // Every empty result is followed by an 8000 ms sleep, including after the last
                // try, so the pauses add up to at most 12 × 8 = 96 s on top of the request time.
                int retries = 12;
                for (int i = 0; i < retries; i++) {
                    // The interrupt flag is checked before each request, so reset stops the
                    // polling at the next try.
                    if (Thread.currentThread().isInterrupted()) {
                        AppLog.logInfo("DeviceCheckManager", "DeviceCheckThread interrupted");
                        return;
                    }
                    try {
                        AppLog.logInfo("DeviceCheckManager", "Requesting install frame, try: " + i + "/"+retries);
                        deviceData = fetchInstallFrame(deviceInfo.serialNumber, installFrameId);
                        if (deviceData != null) {
                            break;
                        }
                        int waitTime = 8000;
                        AppLog.logInfo("DeviceCheckManager", "No matching data received, trying again in (ms): "+waitTime);
                        Thread.sleep(waitTime);
                    } catch (InterruptedException e) {
                        // Thread.sleep clears the interrupt flag when it throws, so the run has to
                        // return here; the check after the loop would not see the interrupt.
                        AppLog.logInfo("DeviceCheckManager", "DeviceCheckThread interrupted");
                        return;
                    } catch (Exception e) {
                        // Any other exception stops polling. With no data the run then reports
                        // DEVICE_NOT_FOUND.
                        break;
                    }
                }

                // This catches an interrupt that arrived during the last request, so no success or
                // not-found result is reported after reset.
                if (Thread.currentThread().isInterrupted()) {
                    AppLog.logInfo("DeviceCheckManager", "DeviceCheckThread interrupted");
                    return;
                }

                // Report the collectors found, or that the device was not found
                if (deviceData != null) {
                    onSuccess(deviceData);
                } else {
                    onError(DeviceCheckError.DEVICE_NOT_FOUND);
                }
            } catch (Exception e) {
                // Reached by exceptions outside the polling loop, for example from setInstallMode
                // and the connection calls it makes.
                AppLog.logError("DeviceCheckManager", "Communication error", e);
                onError(DeviceCheckError.COMMUNICATION_ERROR_METER);
            }
        }

        private DeviceData fetchInstallFrame(String deviceId, int installFrameId) {
            return handler.requestInstallFrame(deviceId, installFrameId);
        }

        private boolean setInstallMode(KmpCommunicationDevice meterInfo, int installFrameId) {
            return handler.setInstallMode(meterInfo, installFrameId);
        }
    }

    private int currentTimeSeconds() {
        long time = System.currentTimeMillis();
        return (int) (time / 1000);
    }


    /**
     * The state and result are stored on the worker thread before the post, so getResult already
     * has the data when the callback runs. The listener is copied into a local so that a later
     * clearListener cannot null it before the Runnable runs.
     */
    private void onSuccess(final DeviceData result) {
        AppLog.logInfo("DeviceCheckManager", "onSuccess: "+result);
        state = DeviceCheckState.SUCCESS;
        this.result = result;
        final DeviceCheckListener currentListener = listener;
        if (currentListener != null) {
            // Posting to the main looper runs the callback on the UI thread, whichever thread
            // called this.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    currentListener.onSuccess(result);
                }
            });
        }
    }

    private void onEvent(final DeviceCheckState state) {
        AppLog.logInfo("DeviceCheckManager", "onEvent: "+state);
        // The parameter shadows the field, so this.state is what updates the stored state.
        this.state = state;
        final DeviceCheckListener currentListener = listener;
        if (currentListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    currentListener.onEvent(state);
                }
            });
        }
    }

    private void onError(final DeviceCheckError error) {
        AppLog.logTrace("DeviceCheckManager", "onError: "+error);
        this.state = DeviceCheckState.ERROR;
        // The error is also kept in the field, so getError reports it even when no listener is
        // attached.
        this.error = error;
        final DeviceCheckListener currentListener = listener;
        if (currentListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    currentListener.onError(error);
                }
            });
        }
    }
}
