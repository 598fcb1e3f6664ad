/*
 * Declares the device operations the rest of the package relies on: from a ModuleTypeResponse it
 * yields a device specification, an info-code register id or a list of DeviceIdentity entries, and
 * it saves a CachedMeter or refreshes meter information by serial number.
 */
package com.selvomex.readyapp.meter;

import app.module.ModuleTypeResponse;

import com.selvomex.meterdriver.deviceidentification.IDeviceSpecification;
import com.selvomex.readyapp.cache.CachedMeter;

import kmp.message.RegisterId;

import java.sql.SQLException;
import java.util.List;

/**
 * Lookups keyed by a ModuleTypeResponse; saving and updating by serial number can throw
 * SQLException.
 */
public interface DeviceRepository {
    IDeviceSpecification getDeviceSpecification(ModuleTypeResponse discoveredDevice);
    RegisterId getInfoCodeRegisterId(ModuleTypeResponse discoveredDevice);
    List<DeviceIdentity> listDevices(ModuleTypeResponse device);
    void saveDevice(CachedMeter cachedMeter) throws SQLException;
    void updateMeterInformation(String serialNumber) throws SQLException;
}
