/*
 * Describes one device found during discovery, with public fields that other classes read and
 * write directly. The constructor fills the identity, address, status and signal fields and stamps
 * the creation time into lastSeenMillis. selected, connectable and alias keep their defaults of
 * false, false and null unless assigned later.
 */
package com.selvomex.readyapp.devices;

import com.selvomex.readyapp.util.TextHelper;

import app.meter.reader.model.DeviceAddress;

public class DiscoveredDevice {
    public DeviceAddress meterType;
    public String serialNumber;
    public String deviceInfo;
    public String addressPrefix;
    public String addressSuffix;
    public String status;
    public boolean selected;
    public boolean connectable;
    public int rssi;
    public boolean valid;
    public DeviceType deviceType;
    public long lastSeenMillis;
    public String alias;

    public DiscoveredDevice(DeviceAddress meterType, DeviceType deviceType, byte[] serialRaw, String serialNumber, String deviceInfo, String addressPrefix, String addressSuffix, String status, int rssi, boolean valid) {
        this.meterType = meterType;
        this.deviceType = deviceType;
        this.serialNumber = serialNumber;
        this.deviceInfo = deviceInfo;
        this.addressPrefix = addressPrefix;
        this.addressSuffix = addressSuffix;
        this.status = status;
        this.rssi = rssi;
        this.valid = valid;
        this.lastSeenMillis = System.currentTimeMillis();
    }

    /**
     * Combines prefix and suffix through TextHelper.joinNonEmpty; the list shows this text for
     * meters, bridges and meter-side converters.
     */
    public String getDisplayAddress() {
        return TextHelper.joinNonEmpty(addressPrefix, addressSuffix);
    }
}
