/*
 * Holds a one-way cancellation flag: cancel sets it, and from then on every throwIfCancelled call
 * throws CancellationException, since nothing clears it.
 */
package com.selvomex.readyapp.connection;

import com.selvomex.readyapp.AppConfig;

import app.util.AppLog;

import java.util.concurrent.CancellationException;

public class CancellationToken {

    private boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public void throwIfCancelled() {
        if (cancelled) {
            // When AppConfig.isReleaseBuild is true, a warning carrying a freshly captured stack
            // trace is logged first, showing which caller observed the cancellation.
            if (AppConfig.isReleaseBuild) {
                Exception exception = new Exception("Only in test-mode");
                exception.fillInStackTrace();

                String TAG = "CancellationToken";
                AppLog.logWarnWithThrowable(TAG, "CancellationToken.isCancelled is true. Call stack: " + exception, exception);
            }

            throw new CancellationException();
        }
    }
}
