package com.selvomex.readyapp.connection;

import app.module.ModuleTypeResponse;
import app.telegram.model.KmpLinkLayer;
import app.telegram.model.KmpPacket;
import telegram.TelegramSnapshot;

import app.meter.reader.model.DeviceAddress;
import com.selvomex.readyapp.error.WrappedException;

import java.util.List;

/**
 * Blocking and asynchronous operations on a KMP link. Most calls take a fragmentSize, and callers
 * pass getFragmentSize() to reuse the connection's own value.
 */
public interface KmpConnection {
    enum ConnectionType {
        Unknown,
        Optical,
        C2Radio
    }

    ModuleTypeResponse openRequest(int fragmentSize);

    ModuleTypeResponse openRequestFor(int fragmentSize, KmpCommunicationDevice kmpDevice);

    ModuleTypeResponse openSessionFor(int fragmentSize, KmpCommunicationDevice kmpDevice);

    ModuleTypeResponse sendRequest(TelegramSnapshot request, KmpCommunicationDevice kmpDevice) throws WrappedException;

    KmpPacket sendCommand(int fragmentSize, KmpLinkLayer kmpLinkLayer);

    /** Sends one command and waits for its reply, as sendCommand does. */
    default KmpPacket openRequestFor(int fragmentSize, KmpLinkLayer kmpLinkLayer) {
        return sendCommand(fragmentSize, kmpLinkLayer);
    }

    /**
     * The result arrives through ResponsesListener.onResponses or onError instead of a return
     * value.
     */
    void sendCommandAsync(ResponsesListener listener, KmpLinkLayer request);

    List<KmpPacket> sendCommands(int fragmentSize, List<KmpLinkLayer> kmpLinkLayers);

    List<KmpPacket> sendCommandsWithProgress(int fragmentSize, List<KmpLinkLayer> kmpLinkLayers, ProgressListener progressListener) throws WrappedException;

    void openOpticalSession(int fragmentSize, ResponseListener responseListener);

    void openC2RadioSession(int fragmentSize, ResponseListener responseListener, KmpCommunicationDevice kmpDevice);

    boolean isDeviceAvailable(KmpCommunicationDevice kmpDevice);

    int getFragmentSize();

    byte nextSendSequence();

    void close();

    void reset();

    DeviceAddress getMeter();
}
