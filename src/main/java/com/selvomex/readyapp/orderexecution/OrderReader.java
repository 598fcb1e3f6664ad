/*
 * Reader-device callback that reports meter events to a MeterReadCallback and can reset.
 */
package com.selvomex.readyapp.orderexecution;

import com.selvomex.androidutils.reader.ReaderDeviceCallback;

public interface OrderReader extends ReaderDeviceCallback {
    void reset();

    void setCallback(MeterReadCallback callback);

    String getStatusText();
}
