package com.selvomex.readyapp.installation.worker;

import app.module.ModuleTypeResponse;
import com.selvomex.readyapp.installation.mode2.InstallationModeDevice;

/**
 * BaseWorker.createDevice turns a null result into UNSUPPORTED_METER.
 */
public interface DeviceFactory {
    /**
     * Creates an installation mode device based on the ModuleTypeResponse.
     *
     * @param moduleType the module type identifying the device
     * @return a InstallationModeDevice corresponding to the module type or null if not supported
     */
    InstallationModeDevice createDevice(ModuleTypeResponse moduleType);
}
