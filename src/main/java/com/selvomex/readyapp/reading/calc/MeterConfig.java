/*
 * Meter configuration that adds delta mode, a chunk size and an optional device id to the stored
 * register set, and hands out a LoggerActionFactory bound to itself.
 */
package com.selvomex.readyapp.reading.calc;

import app.devices.MeterModel;
import app.meter.identity.MeterIdentity;
import app.telegram.decode.DeviceType;

import com.selvomex.readyapp.db.model.LoggerType;
import com.selvomex.readyapp.loggerreader.action.ActionFactory;
import com.selvomex.readyapp.logger2.MeterEntry;
import com.selvomex.readyapp.logger2.RegisterStore;

public class MeterConfig extends RegisterStore {

    public final boolean deltaMode;
    public final int chunkSize;
    /**
     * Null makes logger requests use default mode instead of serial addressing.
     */
    public Integer deviceId = null;

    public MeterConfig(MeterIdentity identity, String name, boolean deltaMode, int chunkSize) {
        this(identity.meterType, identity.model, name, deltaMode, chunkSize);
    }

    @Override
    public ActionFactory createSelection() {
        return new LoggerActionFactory(this);
    }

    @Override
    protected MeterEntry getOrCreateEntry(LoggerType loggerType) {

        MeterEntry entry = super.getOrCreateEntry(loggerType);
        if (loggerType == LoggerType.DayLogger) {
            // Day logger entries get position 460, which LoggerActionFactory passes on as the
            // number of rows to read for each register.
            entry.position = 460;
        }
        return entry;
    }

    public MeterConfig(DeviceType deviceType, MeterModel meterModel, String name, boolean deltaMode, int chunkSize) {
        super(deviceType, meterModel, name);
        this.deltaMode = deltaMode;
        this.chunkSize = chunkSize;
    }
}
