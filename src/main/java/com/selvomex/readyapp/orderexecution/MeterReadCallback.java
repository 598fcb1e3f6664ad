/*
 * Events an order reader reports during a read: meter found, read start, end or failure by serial,
 * info codes, a finished reading, telegrams and full-frame waits.
 */
package com.selvomex.readyapp.orderexecution;

import com.selvomex.readyapp.db.model.MTUInfoCode;

interface MeterReadCallback {
    void onOrderMeterFound();

    void onMeterReadingEnded(String serial);

    void onInfoCode(MTUInfoCode alarm);

    void onReadingReady(PendingMeterReading reading);

    void onMeterReadingFailed(String serial);

    void onMeterReadingStarted(String serial);

    void onTelegramReceived();

    void onFullFrameWaiting();
}
