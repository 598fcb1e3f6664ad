/*
 * Maps the meter model identified from a module type response to one of two installation mode
 * implementations. It returns null for anything it does not recognise, and BaseWorker.createDevice
 * turns that null into UNSUPPORTED_METER.
 */
package com.selvomex.readyapp.installation.worker;

import app.meter.identity.MeterIdentity;
import app.module.ModuleTypeResponse;
import com.selvomex.readyapp.installation.mode2.InstallationModeDevice;
import com.selvomex.readyapp.installation.mode2.Multical21FlowIqInstallationMode;
import com.selvomex.readyapp.installation.mode2.Multicalxx3InstallationMode;

/**
 * Sets up the devices supported by READy - these must have a {@link InstallationModeDevice}
 * implementation. Create a new one if not.
 */
public class DefaultDeviceFactory implements DeviceFactory {
    @Override
    public InstallationModeDevice createDevice(ModuleTypeResponse moduleType) {
        // A response that yields no identity gives null, the same result as an unknown model.
        final MeterIdentity i = MeterIdentity.create(moduleType);
        if (i == null)
            return null;

        // Each call returns a new instance, so no installation state is shared between runs.
        switch (i.model) {
            // Multical xx3
            case Multical403:
            case Multical603:
            case Multical803:
            case Multical603M:
            case Multical803M:
            case FlowIQGateway:
                return new Multicalxx3InstallationMode();

            // Multical 21 and FlowIQ
            case Multical21:
            case FlowIQ2100:
            case FlowIQ2200:
            case FlowIQ3100:
            case KWM2170:
            case KWM2210:
            case KWMx220:
            case KWMx230:
                return new Multical21FlowIqInstallationMode();

            default:
                return null;
        }
    }

}
