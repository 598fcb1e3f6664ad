/*
 * Immutable holder that bundles a name with a DeviceCheckState, a DeviceData and a
 * DeviceCheckError. All four fields are public final and are assigned once by the constructor
 * without null checks, so readers see exactly the references that were passed in.
 */
package com.selvomex.readyapp.operation;

import com.selvomex.readyapp.model.DeviceCheckError;
import com.selvomex.readyapp.model.DeviceCheckState;
import com.selvomex.readyapp.model.DeviceData;

public class DeviceSession {

    public final String name;
    public final DeviceCheckState kind;
    public final DeviceData level;
    public final DeviceCheckError options;

    public DeviceSession(String name, DeviceCheckState kind, DeviceData level, DeviceCheckError options){
        this.name = name;
        this.kind = kind;
        this.level = level;
        this.options = options;
    }

}
