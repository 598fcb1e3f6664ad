package com.selvomex.readyapp.meter;

/**
 * Receives update run events; onRegisterRead reports progress as the current device out of
 * totalDevices.
 */
public interface UpdateCallback {
    void onError(UpdateTarget updateTarget, DeviceUpdateManager.UpdateEvent updateEvent);
    void onStart();
    void onRegisterRead(UpdateTarget registerUpdate, int currentDeviceProgress, int totalDevices);
    void onComplete();
}
