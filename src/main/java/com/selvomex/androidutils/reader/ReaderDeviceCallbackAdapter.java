/*
 * Empty implementations of every ReaderDeviceCallback method except onFrameSent, which stays
 * abstract. A subclass must implement onFrameSent and may override only the other events it needs.
 */
package com.selvomex.androidutils.reader;

import app.telegram.model.KmpPacket;

/**
 * A {@link ReaderDeviceCallback} adapter with empty default implementations.
 */
public abstract class ReaderDeviceCallbackAdapter implements ReaderDeviceCallback {
    @Override
    public void onDeviceUpdated(ReaderDevice device) {    }

    @Override
    public void onDeviceConnectionChanged(ReaderDevice device, boolean connected) {    }

    @Override
    public void onFrameReceived(ReaderDevice device, byte[] frame, KmpPacket telegram) {    }

    @Override
    public void onDeviceFailed(ReaderDevice device) {    }

    @Override
    public void onDeviceLost(ReaderDevice device) {    }

    @Override
    public void onDeviceRetrying(ReaderDevice device) {    }
}
