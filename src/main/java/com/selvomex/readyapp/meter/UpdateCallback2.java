package com.selvomex.readyapp.meter;

/**
 * Receives the start, finish and failure events of an update.
 */
public interface UpdateCallback2 {

    void onStarted();

    void onFinished();

    void onFailed();
}
