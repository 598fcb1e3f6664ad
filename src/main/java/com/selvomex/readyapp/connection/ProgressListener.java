/*
 * Callback passed to sendCommandsWithProgress, reporting the current step out of stepsTotal.
 */
package com.selvomex.readyapp.connection;

public interface ProgressListener {
    void onProgress(int step, int stepsTotal);
}
