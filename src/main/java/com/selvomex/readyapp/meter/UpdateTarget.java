/*
 * One device to update: its order, serial number and firmware version, plus package-visible
 * address details and a state that starts at NeedsUpdate.
 */
package com.selvomex.readyapp.meter;

import app.meter.reader.model.DeviceAddress;

public class UpdateTarget {
    public final int order;
    DeviceAddress details;
    public final String serialNumber;
    public final String firmwareVersion;
    UpdateState state = UpdateState.NeedsUpdate;

    public UpdateTarget(int order, String serialNumber, String firmwareVersion) {
        this.order = order;
        this.serialNumber = serialNumber;
        this.firmwareVersion = firmwareVersion;
    }
}
