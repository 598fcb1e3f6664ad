/*
 * Immutable description of a meter to reach over KMP: a serial number, an encryption key, and
 * optionally the DeviceAddress it belongs to. Every factory feeds one validating constructor,
 * which rejects a null serial or a blank key and shortens long keys. withMeterDevice attaches an
 * address to a serial-only instance by building a new object with the same key, after checking the
 * address label against the serial.
 */
package com.selvomex.readyapp.connection;

import com.selvomex.readyapp.util.TextUtils2;

import app.util.AppLog;

import app.meter.reader.model.DeviceAddress;

public class KmpCommunicationDevice {
    public final String serialNumber;
    public final String encryptionKey;
    public final DeviceAddress meterDevice;

    public static KmpCommunicationDevice create(String serialNumber, String encryptionKey) {
        return new KmpCommunicationDevice(serialNumber, encryptionKey);
    }

    public static KmpCommunicationDevice createForDevice(DeviceAddress device, String encryptionKey) {
        return new KmpCommunicationDevice(device, encryptionKey);
    }

    public static KmpCommunicationDevice withMeterDevice(KmpCommunicationDevice communicationDevice, DeviceAddress mbusDevice) {
        // The address label must equal the serial exactly, so a serial "123" and a label "0123" do
        // not match, and an IllegalArgumentException is thrown.
        if (!communicationDevice.serialNumber.equals(mbusDevice.label)) {
            throw new IllegalArgumentException(String.format("KmpCommunicationDevice (%s) does not equals MBusDevice (%s)", communicationDevice.serialNumber, mbusDevice.label));
        }

        return new KmpCommunicationDevice(mbusDevice, communicationDevice.encryptionKey);
    }

    private KmpCommunicationDevice(String serialNumber, String encryptionKey) {
        this(serialNumber, encryptionKey, null);
    }


    private KmpCommunicationDevice(DeviceAddress meterDevice, String encryptionKey) {
        this(meterDevice.label, encryptionKey, meterDevice);
    }

    private KmpCommunicationDevice(String serialNumber, String encryptionKey, DeviceAddress meterDevice) {
        if (serialNumber == null) {
            throw new IllegalArgumentException("serialNumber can't be null");
        }

        if (TextUtils2.isNullOrBlank(encryptionKey)) {
            throw new IllegalArgumentException("encryptionKey can't be null");
        }

        this.serialNumber = serialNumber;
        this.encryptionKey = trimEncryptionKey(encryptionKey);
        this.meterDevice = meterDevice;
    }

    private static String trimEncryptionKey(String encryptionKey) {
        // Keeps the last 32 characters, so a 40-character key loses its first 8. Keys of 32
        // characters or fewer are kept as they are.
        if (encryptionKey != null && encryptionKey.length() > 32) {
            final String TAG = "KmpCommunicationDevice";
            AppLog.logInfo(TAG, "EncryptionKey to long, trimming to 32 bytes");
            encryptionKey = encryptionKey.substring(encryptionKey.length() - 32);
        }

        return encryptionKey;
    }
}
