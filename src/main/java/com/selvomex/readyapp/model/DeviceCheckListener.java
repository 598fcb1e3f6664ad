/*
 * Callbacks that DeviceCheckManager posts to the main thread for each state change, each error and
 * the final result.
 */
package com.selvomex.readyapp.model;

public interface DeviceCheckListener {
    void onSuccess(DeviceData result);
    void onEvent(DeviceCheckState state);
    void onError(DeviceCheckError errorType);
}
