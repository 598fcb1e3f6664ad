/*
 * Pairs a received WMBusFrame with its RSSI and the frame's serial number as text; encodedOutput
 * starts null and toString prints it only when set.
 */
package com.selvomex.readyapp.meter;

import app.telegram.decode.WMBusFrame;

public class DiscoveredDevice {

    public String encodedOutput;
    public String serialNumber;
    public WMBusFrame frame;
    public int rssi;

    public DiscoveredDevice(WMBusFrame frame, int rssi) {
        // A null frame is rejected at once, since the serial number is read from it.
        if (frame == null) {
            throw new IllegalArgumentException("Missing mBusFrame");
        }

        this.serialNumber = String.valueOf(frame.getSerialNumber());
        this.frame = frame;
        this.rssi = rssi;
    }

    @Override
    public String toString() {
        return "DiscoveredC2Device{" +
                "serialNumber='" + serialNumber + '\'' +
                (encodedOutput == null ? "" : " EncodedOutput='" + encodedOutput + '\'') +
                ", rssi=" + rssi +
                '}';
    }
}
