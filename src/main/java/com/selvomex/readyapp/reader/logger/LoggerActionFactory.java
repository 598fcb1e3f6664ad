/*
 * Builds the reader actions for a LoggerReadSession. A serial check is wrapped as given, while a
 * register read takes the session's device type and the position of the session's entry for the
 * requested logger type.
 */
package com.selvomex.readyapp.reader.logger;

import com.selvomex.readyapp.db.model.LoggerType;
import com.selvomex.readyapp.logger2.MeterEntry;
import com.selvomex.readyapp.loggerreader.action.ActionFactory;
import com.selvomex.readyapp.loggerreader.action.RegisterReadAction;
import com.selvomex.readyapp.loggerreader.action.VerifySerialAction;

import kmp.message.RegisterId;

import java.util.List;

public class LoggerActionFactory implements ActionFactory {
    protected LoggerReadSession config;

    public LoggerActionFactory(LoggerReadSession config) {
        this.config = config;
    }

    @Override
    public VerifySerialAction createVerifyAction(String serial) {
        return new VerifySerialAction(serial);
    }

    @Override
    public RegisterReadAction createReadAction(LoggerType loggerType, List<RegisterId> registers) {
        MeterEntry loggerEntry = config.findEntry(loggerType);
        // A logger type with no entry in the session fails here instead of producing an action.
        if (loggerEntry == null) throw new IllegalArgumentException(loggerType + " not available for meter");

        // The entry's position becomes the action's totalSlots, which it uses to estimate how many
        // requests remain.
        return new XX3ReadLoggerAction(loggerType, registers, config.deviceType, loggerEntry.position);
    }
}
