/*
 * The contract DeviceCheckManager implements: start a check, follow its state, error and result by
 * polling or through a listener, and reset.
 */
package com.selvomex.readyapp.model;

import com.selvomex.readyapp.connection.KmpCommunicationDevice;

public interface DeviceCheckService {
    DeviceCheckState getState();
    void setListener(DeviceCheckListener listener);
    void clearListener();
    DeviceCheckError getError();
    void checkDevice(KmpCommunicationDevice deviceInfo);
    DeviceData getResult();
    void reset();
}
