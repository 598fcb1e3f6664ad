/*
 * Immutable pairing of an UpdateTarget with the DeviceUpdateManager.UpdateEvent reported for it,
 * both final and set once by the constructor.
 */
package com.selvomex.readyapp.operation;

import com.selvomex.readyapp.meter.DeviceUpdateManager;
import com.selvomex.readyapp.meter.UpdateTarget;

public class DataResult {

    public final UpdateTarget source;
    public final DeviceUpdateManager.UpdateEvent status;

    public DataResult(UpdateTarget source, DeviceUpdateManager.UpdateEvent status)
    {
        this.source = source;
        this.status = status;
    }
}
