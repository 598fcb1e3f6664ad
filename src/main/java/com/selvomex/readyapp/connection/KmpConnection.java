/*
 * Declares the operations a KMP link offers: opening requests and sessions for a device over
 * optical or C2 radio links, exchanging single or batched commands, checking device availability,
 * and closing or resetting the link. Results come back either as return values or through
 * ResponseListener and ResponsesListener, whose failures arrive as ConnectionError values via
 * onError.
 */
package com.selvomex.readyapp.connection;

import app.module.ModuleTypeResponse;
import app.telegram.model.KmpLinkLayer;
import app.telegram.model.KmpPacket;
import telegram.TelegramSnapshot;

import app.meter.reader.model.DeviceAddress;
import com.selvomex.readyapp.error.WrappedException;

import java.util.List;

/**
 * Blocking and asynchronous operations on a KMP link. Most calls take a timeoutSec, and callers
 * pass getDefaultTimeoutSec() to reuse the connection's own value.
 */
public interface KmpConnection {
    enum ConnectionType {
        Unknown,
        Optical,
        C2Radio
    }

    ModuleTypeResponse openRequest(int timeoutSec);

    /**
     * Shares its name with the default overload that takes a KmpLinkLayer, so a literal null
     * second argument needs a cast to pick one.
     */
    ModuleTypeResponse openRequestFor(int timeoutSec, KmpCommunicationDevice kmpDevice);

    ModuleTypeResponse openSessionFor(int timeoutSec, KmpCommunicationDevice kmpDevice);

    ModuleTypeResponse sendRequest(TelegramSnapshot request, KmpCommunicationDevice kmpDevice) throws WrappedException;

    KmpPacket sendCommand(int timeoutSec, KmpLinkLayer kmpLinkLayer);

    /** Sends one command and waits for its reply, as sendCommand does. */
    default KmpPacket openRequestFor(int timeoutSec, KmpLinkLayer kmpLinkLayer) {
        return sendCommand(timeoutSec, kmpLinkLayer);
    }

    void sendCommandAsync(ResponsesListener listener, KmpLinkLayer request);

    List<KmpPacket> sendCommands(int timeoutSec, List<KmpLinkLayer> kmpLinkLayers);

    List<KmpPacket> sendCommandsWithProgress(int timeoutSec, List<KmpLinkLayer> kmpLinkLayers, ProgressListener progressListener) throws WrappedException;

    void openOpticalSession(int timeoutSec, ResponseListener responseListener);

    void openC2RadioSession(int timeoutSec, ResponseListener responseListener, KmpCommunicationDevice kmpDevice);

    boolean isDeviceAvailable(KmpCommunicationDevice kmpDevice);

    int getDefaultTimeoutSec();

    byte nextSendSequence();

    void close();

    void reset();

    DeviceAddress getMeter();
}
