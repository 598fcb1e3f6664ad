/*
 * Two blocking steps that DeviceCheckManager's worker calls in order, first install mode and then
 * frame requests, both using the same installFrameId.
 */
package com.selvomex.readyapp.model;

import com.selvomex.readyapp.connection.KmpCommunicationDevice;

public interface DeviceChecker {
    boolean setInstallMode(KmpCommunicationDevice meterInfo, int installFrameId);
    DeviceData requestInstallFrame(String uuid, int installFrameId);
}
