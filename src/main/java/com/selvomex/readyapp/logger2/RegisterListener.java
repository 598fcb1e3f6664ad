package com.selvomex.readyapp.logger2;

import com.selvomex.readyapp.loggerreader.action.ProgressTracker;

/**
 * Callbacks for register selection changes, progress, meter errors and completion.
 */
public interface RegisterListener {

    void onSelectionChanged(RegisterStore store);

    void onRegisterChanged(ProgressTracker status);

    void onMeterChanged(LoggerManagerError error);

    void onDone();

    void onRefresh();

    void onError();
}
