/*
 * Starts, cancels and resets a device update, reports its state, and sends results to a callback.
 */
package com.selvomex.readyapp.meter;

import com.selvomex.readyapp.connection.KmpCommunicationDevice;

public interface UpdateManager {
    AmiState2 getState();

    void startUpdate(KmpCommunicationDevice device);
    void setCallback(UpdateCallback2 callback);
    void cancelUpdate();
    void reset();
}
