/*
 * Callbacks for readiness and for a change of reader device.
 */
package com.selvomex.androidutils.reader;

public interface ConnectionListener {
    void onReady();
    void onDeviceChanged(ReaderDevice device);
}
