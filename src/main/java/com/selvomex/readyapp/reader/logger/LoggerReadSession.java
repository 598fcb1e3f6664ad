/*
 * Holds the state of one logger read session: the logger types still to read, a cursor into that
 * list, and the requested and chosen registers. Callers read the current type through
 * getCurrentLoggerType or getLoggerModel, then call nextLogger, which sets finished once the list
 * is used up. filterRegisters narrows the requested registers to those the meter offers, and
 * createSelection hands out a factory bound to this session.
 */
package com.selvomex.readyapp.reader.logger;

import com.selvomex.readyapp.db.model.LoggerType;
import com.selvomex.readyapp.logger2.RegisterStore;
import com.selvomex.readyapp.loggerreader.action.ActionFactory;

import app.log.config.LogConfigType;
import app.meter.identity.MeterIdentity;
import kmp.message.RegisterId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class manages a logger reading session.
 * It should be initialized at the start of the session and then consumed to get the relevant data.
 */
public class LoggerReadSession extends RegisterStore {
    private static final LogConfigType[] LOGGER_TYPES = {
            LogConfigType.DayLog, LogConfigType.HourLog, LogConfigType.MinuteLog1, LogConfigType.MinuteLog2,
    };

    /**
     * Starts true, so a session with no queued logger types is finished at once.
     */
    public boolean finished = true;

    private int loggerIndex = 0;
    public final List<LogConfigType> loggerTypes = new ArrayList<>();
    private ArrayList<RegisterId> registers;
    private ArrayList<RegisterId> requestedRegisters;

    public LoggerReadSession(MeterIdentity identity, String serialNumber, boolean ignoreWaterReverse) {
        super(identity.meterType, identity.model, serialNumber);
        // Only when ignoreWaterReverse is true are the four logger types queued and finished
        // cleared.
        if (ignoreWaterReverse) {
            loggerTypes.addAll(Arrays.asList(LOGGER_TYPES));
            finished = false;
        }

        requestedRegisters = new ArrayList<>();
    }

    public void setRegisters(ArrayList<RegisterId> registers) {
        this.registers = registers;
    }

    public LogConfigType getCurrentLoggerType() {
        // Throws IndexOutOfBoundsException once the cursor is past the list, for example after
        // four nextLogger calls.
        return loggerTypes.get(loggerIndex);
    }

    public RegisterId[] getRegisterArray() {
        // Requires setRegisters to have been called first.
        return registers.toArray(new RegisterId[registers.size()]);
    }

    public LoggerType getLoggerModel() {
        LoggerType type;
        LogConfigType loggerType = loggerTypes.get(loggerIndex);

        switch (loggerType) {
            case MinuteLog1: type = LoggerType.MinuteLogger1; break;
            case MinuteLog2: type = LoggerType.MinuteLogger2; break;
            case HourLog: type = LoggerType.HourLogger; break;
            case DayLog: type = LoggerType.DayLogger; break;
            default: throw new IllegalArgumentException("Unsupported kmp logger type: " + loggerType);
        }

        return type;
    }

    public void nextLogger() {
        loggerIndex += 1;
        // With four queued types, finished becomes true on the fourth call, when the index reaches
        // 4.
        finished = loggerTypes.size() <= loggerIndex;
    }

    public ArrayList<RegisterId> filterRegisters(List<RegisterId> available) {
        ArrayList<RegisterId> registers = new ArrayList<>();

        // The result follows the order of the requested list and takes each element from the
        // available list; requested registers that are not available are dropped.
        for (RegisterId id: requestedRegisters) {
            int regIndex = available.indexOf(id);
            if (regIndex >= 0) {
                registers.add(available.get(regIndex));
            }
        }

        // When both info code registers survive, the plain InfoCode is removed by index and
        // InfoCodeXX3 is kept.
        int IC = registers.indexOf(RegisterId.InfoCode);
        int IC3 = registers.indexOf(RegisterId.InfoCodeXX3);
        if (IC > -1 & IC3 > -1) {
            registers.remove(IC);
        }

        return registers;
    }

    public void setRequestedRegisters(ArrayList<RegisterId> requestedRegisters) {
        this.requestedRegisters = requestedRegisters;
    }

    @Override
    public ActionFactory createSelection() {
        // The factory keeps a reference to this session and looks up logger entries in it.
        return new LoggerActionFactory(this);
    }
}
