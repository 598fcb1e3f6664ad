package com.selvomex.readyapp.logger2;

import com.selvomex.readyapp.loggerreader.action.ProgressTracker;

/**
 * Callbacks for the device config read, progress, errors, the meter found and connected, and the finished logger reading.
 */
public interface RegisterListener {

    void onDeviceConfigRead(RegisterStore store);

    void onProgressUpdate(ProgressTracker status);

    void onError(LoggerManagerError error);

    void onMeterFound();

    void onMeterConnected();

    void onLoggerReadingFinished();
}
