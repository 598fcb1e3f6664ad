/*
 * Callbacks for a device's firmware upload: preparing it, reporting an integer progress value,
 * finishing, rejecting firmware, starting the upload and resetting the device.
 */
package com.selvomex.androidutils.bcumanager;

import com.selvomex.androidutils.reader.ReaderDevice;

public interface BcuDeviceCallbacks {
    void prepareDevice(ReaderDevice readerDevice);

    void reportProgress(ReaderDevice readerDevice, int progress);

    void finishUpload(ReaderDevice readerDevice);

    void rejectFirmware(ReaderDevice readerDevice);

    void startFirmwareUpload(ReaderDevice readerDevice);

    void resetDevice(ReaderDevice readerDevice);
}
