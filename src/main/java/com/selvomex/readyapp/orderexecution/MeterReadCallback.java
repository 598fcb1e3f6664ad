package com.selvomex.readyapp.orderexecution;

import com.selvomex.readyapp.db.model.MTUInfoCode;

/**
 * Events of reading a single meter. The result arrives through onReadingReady.
 */
interface MeterReadCallback {
    void onStarted();

    void onProgress(String status);

    void onInfoCode(MTUInfoCode alarm);

    void onReadingReady(PendingMeterReading reading);

    void onWarning(String error);

    void onError(String error);

    void onCancelled();

    void onFinished();
}
