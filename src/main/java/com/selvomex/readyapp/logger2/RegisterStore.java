/*
 * Keeps one MeterEntry per LoggerType for a device type and meter model. The set methods fill
 * entries, and findEntry looks them up. Subclasses turn the collected selection into an
 * ActionFactory. getOrCreateEntry ensures a model gets at most one entry, so repeated set calls
 * update it in place.
 */
package com.selvomex.readyapp.logger2;

import app.devices.MeterModel;
import app.telegram.decode.DeviceType;
import com.selvomex.readyapp.db.model.LoggerType;
import com.selvomex.readyapp.loggerreader.action.ActionFactory;
import kmp.message.RegisterId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stores and collects register selection for devices of its kind.
 */
public abstract class RegisterStore {

    public final DeviceType deviceType;
    public String name;
    public final MeterModel meterModel;
    public final List<MeterEntry> entries;

    public RegisterStore(DeviceType deviceType, MeterModel meterModel, String name) {
        this.meterModel = meterModel;
        this.deviceType = deviceType;
        this.entries  = new ArrayList<>();
    }

    public MeterEntry findEntry(LoggerType model) {
        for (MeterEntry entry : entries) {
            // Identity comparison: only the same LoggerType object matches, not an equal copy.
            if (entry.model == model) {
                return entry;
            }
        }

        return null;
    }

    protected MeterEntry getOrCreateEntry(LoggerType model) {
        MeterEntry entry = findEntry(model);
        if (entry == null) {
            entry = new MeterEntry(model);
            entries.add(entry);
        }

        return entry;
    }

    public void setSelectedRegisters(LoggerType model, RegisterId[] selected) {
        // Arrays.asList gives a fixed-size list backed by the caller's array, so later writes to
        // that array show up in the entry.
        getOrCreateEntry(model).selected = Arrays.asList(selected);
    }
    public void setCandidateRegisters(LoggerType model, RegisterId[] candidates) {
        getOrCreateEntry(model).candidates = Arrays.asList(candidates);
    }
    public void setRegisters(LoggerType model, RegisterId[] selected, RegisterId[] candidates) {
        // The first call creates the entry if needed, and the second call finds and updates the
        // same one.
        setSelectedRegisters(model, selected);
        setCandidateRegisters(model, candidates);
    }

    public abstract ActionFactory createSelection();
}
