package com.selvomex.readyapp.meter;

/**
 * Receives update run events; onProgress reports the progress of one meter's update, as progress
 * out of max.
 */
public interface UpdateCallback {
    void onEvent(UpdateTarget updateTarget, DeviceUpdateManager.UpdateEvent updateEvent);
    void onConnectionLost();
    void onProgress(UpdateTarget updateTarget, int progress, int max);
    void onFrameReceived();
}
