package com.selvomex.readyapp.device.driver;

import com.selvomex.readyapp.meter2.MeterDevice;

import kmp.message.KmpRegister;
import kmp.message.RegisterId;

import java.util.List;

/**
 * A meter whose radio is switched by RFStatus alone (0 = on, bit0 set = off); it has no setup loop.
 */
abstract class RadioOnlyMeter extends MeterDevice {

    @Override
    public void loadValues(List<KmpRegister> rst) {
        lastValue = readValue(rst, RegisterId.RFStatus);
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public int getChannelCount() {
        return 4;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean isConnected() {
        return lastValue >= 0 && (lastValue & 1) == 0;
    }

    @Override
    public void initRegisters() {
        registers.add(RegisterId.RFStatus);
    }

    @Override
    public void initDevices() {
        enabled = false;
    }
}
