package com.selvomex.readyapp.devices;

/**
 * Receives snoos start and stop, reader ready and connection lost, plus each device found.
 */
public interface DeviceListener {
    void onReaderReady();

    void onDeviceFound(DiscoveredDevice radioDevice);

    void onConnectionLost();

    void onSnoosStopped();

    void onSnoosStarted();
}
