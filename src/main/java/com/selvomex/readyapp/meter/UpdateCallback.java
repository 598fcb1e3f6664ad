package com.selvomex.readyapp.meter;

/**
 * Receives update run events; onProgress reports progress as the current device out of
 * totalDevices.
 */
public interface UpdateCallback {
    void onEvent(UpdateTarget updateTarget, DeviceUpdateManager.UpdateEvent updateEvent);
    void onConnectionLost();
    void onProgress(UpdateTarget registerUpdate, int currentDeviceProgress, int totalDevices);
    void onFrameReceived();
}
