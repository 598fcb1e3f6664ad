/*
 * Base for meter drivers: subclasses fill registers and set up devices during construction, and
 * readValue picks one register's value out of a received KmpRegister list, or -1 if absent.
 */
package com.selvomex.readyapp.meter2;

import kmp.message.KmpRegister;
import kmp.message.RegisterId;

import java.util.ArrayList;
import java.util.List;

public abstract class MeterDevice {
    public long lastValue;
    public boolean enabled;
    public List<RegisterId> registers = new ArrayList<>();

    /**
     * Subclass overrides run here, before the subclass's own field initializers and constructor
     * body; registers is already an empty list.
     */
    public MeterDevice() {
        // Set up registers
        initRegisters();

        // Set up devices
        initDevices();
    }

    public abstract void loadValues(List<KmpRegister> rst);

    public long readValue(List<KmpRegister> recval, RegisterId rid) {
        for (KmpRegister reg : recval) {
            if (reg.registerId.equals(rid)) {
                try {
                    // If getValue throws, the error is printed and later entries are still
                    // searched.
                    return reg.getValue();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return -1L;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public abstract boolean isSupported();

    public abstract int getChannelCount();

    public abstract boolean isReady();

    public abstract boolean isConnected();

    public abstract void initRegisters();

    public abstract void initDevices();
}
