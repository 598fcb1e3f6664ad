/*
 * Holds one discovered device: its bus address, the type and revision bytes reported for it, the
 * specification chosen for it, and the registers later read from it.
 */
package com.selvomex.readyapp.meter;

import com.selvomex.meterdriver.deviceidentification.IDeviceSpecification;

import kmp.message.KmpRegister;

import java.util.ArrayList;

public class DeviceIdentity
{
    /**
     * This is the address used for serial or alt-serial requests to the device; the root from
     * listDevices uses 0.
     */
    public final int address;
    public final byte mainType;
    public final byte subType;
    public final byte revisionLetter;
    public final byte revisionNumber;
    public final IDeviceSpecification specification;

    /**
     * Null until applyRegisterRequests runs for a device with a specification. After that it holds
     * every register from all of that device's responses, in response order.
     */
    public ArrayList<KmpRegister> decodedRegisters;

    public DeviceIdentity(int address, byte mainType, byte subType, byte revisionLetter, byte revisionNumber, IDeviceSpecification specification)
    {
        this.address = address;
        this.mainType = mainType;
        this.subType = subType;
        this.revisionLetter = revisionLetter;
        this.revisionNumber = revisionNumber;
        this.specification = specification;
    }

    @Override
    public String toString()
    {
        return "DeviceIdentity - Address: " + this.address + ", mainType: " + this.mainType + ", subType: " + this.subType + ", revisionLetter: " + this.revisionLetter + ", revisionNumber: " + this.revisionNumber;
    }
}
