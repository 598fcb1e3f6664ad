/*
 * Callbacks a reader implementation uses to report device updates, connection changes, sent and
 * received frames, and the failure, loss and retry of a device.
 */
package com.selvomex.androidutils.reader;

import app.telegram.model.KmpPacket;
import telegram.TelegramSnapshot;

/**
 * Generic callback handler for reader generated events.
 */
public interface ReaderDeviceCallback {
    void onDeviceUpdated(ReaderDevice device);
    void onDeviceConnectionChanged(ReaderDevice device, boolean connected);
    void onFrameSent(ReaderDevice device, byte[] frameHex, TelegramSnapshot mbus);
    void onFrameReceived(ReaderDevice device, byte[] frameHex, KmpPacket telegram);
    void onDeviceFailed(ReaderDevice device);
    void onDeviceLost(ReaderDevice device);
    void onDeviceRetrying(ReaderDevice device);
}
