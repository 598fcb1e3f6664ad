/*
 * An order reader that does not talk to devices: readings come from callers through
 * notifyMeterRead and are passed to every registered listener's onReadingReady. The reader
 * callbacks and reset do nothing, and getStatusText returns null. addListener and setCallback add
 * and remove listeners.
 */
package com.selvomex.readyapp.orderexecution;

import com.selvomex.androidutils.reader.ReaderDevice;

import app.util.AppLog;
import app.telegram.model.KmpPacket;
import telegram.TelegramSnapshot;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ManualReadingProvider implements OrderReader {

    private static final String TAG = "ManualReadingProvider";

    /**
     * Kept free of null and duplicates by addListener and walked in insertion order.
     */
    private List<MeterReadCallback> listeners = new ArrayList<MeterReadCallback>();

    /**
     * A null reading is ignored without logging or notifying.
     */
    public void notifyMeterRead(PendingMeterReading reading) {
        if (reading == null) {
            return;
        }
        AppLog.logInfo(TAG,"Meter read Manual reading - " + reading.getMeterId());
        Iterator<MeterReadCallback> li = listeners.iterator();
        while (li.hasNext()) {
            li.next().onReadingReady(reading);
        }
    }

    @Override
    public void reset() {

    }

    @Override
    public void onDeviceUpdated(ReaderDevice reader) {

    }

    @Override
    public void onDeviceConnectionChanged(ReaderDevice reader, boolean connected) {

    }

    @Override
    public void onFrameReceived(ReaderDevice reader, byte[] data, KmpPacket packet) {

    }

    @Override
    public void onFrameSent(ReaderDevice reader, byte[] data, TelegramSnapshot packet) {

    }

    @Override
    public void onDeviceLost(ReaderDevice reader) {

    }

    @Override
    public void onDeviceFailed(ReaderDevice reader) {

    }

    @Override
    public void onDeviceRetrying(ReaderDevice reader) {

    }

    /**
     * Unlike C2ReadingProvider, adding a listener here starts no data stream and registers no
     * reader events.
     */
    public void addListener(MeterReadCallback listener) {
        if (listener != null) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Despite the name, this removes the callback; null is ignored.
     */
    @Override
    public void setCallback(MeterReadCallback callback) {
        if (callback != null) {
            listeners.remove(callback);
        }
    }

    /**
     * No status is ever reported for manual readings.
     */
    @Override
    public String getStatusText() {
        return null;
    }
}
