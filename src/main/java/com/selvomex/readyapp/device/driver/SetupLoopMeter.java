/*
 * Driver base for meters that report both RFStatus and OperationState. initRegisters asks for the
 * two registers, loadValues stores their values, and the state checks read the stored values.
 */
package com.selvomex.readyapp.device.driver;

import com.selvomex.readyapp.meter2.MeterDevice;

import kmp.message.KmpRegister;
import kmp.message.RegisterId;

import java.util.List;

/**
 * An xx3 meter: its radio (RFStatus, 0 = on) may only be switched while OperationState is in the setup
 * loop (4; 1 is normal operation).
 */
abstract class SetupLoopMeter extends MeterDevice {
    static final long SETUP_LOOP = 4;

    /**
     * Stays -1 until loadValues runs, so isSupported is false before the first read.
     */
    long operationState = -1;

    @Override
    public void loadValues(List<KmpRegister> rst) {
        lastValue = readValue(rst, RegisterId.RFStatus);
        operationState = readValue(rst, RegisterId.OperationState);
    }

    @Override
    public boolean isSupported() {
        return operationState >= 0;
    }

    @Override
    public int getChannelCount() {
        // Six channels, against four for RadioOnlyMeter.
        return 6;
    }

    @Override
    public boolean isReady() {
        return operationState == SETUP_LOOP;
    }

    @Override
    public boolean isConnected() {
        // Connected means RFStatus is non-negative with bit 0 clear. For example, 0 or 2 give
        // true, while 1 or 3 give false.
        return lastValue >= 0 && (lastValue & 1) == 0;
    }

    @Override
    public void initRegisters() {
        registers.add(RegisterId.RFStatus);
        registers.add(RegisterId.OperationState);
    }

    @Override
    public void initDevices() {
        // Enabled from the start, unlike RadioOnlyMeter, which sets this to false.
        enabled = true;
    }
}
