package com.selvomex.readyapp.devices;

/**
 * Receives scan start, finish, error and cancellation, plus each device found.
 */
public interface DeviceListener {
    void onScanStarted();

    void onDeviceFound(DiscoveredDevice radioDevice);

    void onScanFinished();

    void onScanError();

    void onScanCancelled();
}
