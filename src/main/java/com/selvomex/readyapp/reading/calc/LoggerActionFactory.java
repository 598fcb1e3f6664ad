/*
 * Creates the verify and read actions for a meter from its MeterConfig. MAG8000 and MAG8000CT
 * models get a serial check addressed by device id, and all others get the plain
 * VerifySerialAction. Read actions are ReadLoggerAction instances sized by the config's entry for
 * the logger type.
 */
package com.selvomex.readyapp.reading.calc;

import app.devices.MeterModel;
import kmp.message.RegisterId;

import com.selvomex.readyapp.db.model.LoggerType;
import com.selvomex.readyapp.loggerreader.action.ActionFactory;
import com.selvomex.readyapp.loggerreader.action.RegisterReadAction;
import com.selvomex.readyapp.loggerreader.action.VerifySerialAction;
import com.selvomex.readyapp.logger2.MeterEntry;

import java.util.List;

public class LoggerActionFactory implements ActionFactory {

    protected MeterConfig config;

    public LoggerActionFactory(MeterConfig config) {
        this.config = config;
    }

    @Override
    public VerifySerialAction createVerifyAction(String serial) {
        if (this.config.meterModel == MeterModel.MAG8000 || this.config.meterModel == MeterModel.MAG8000CT) {
            return new SerialNumberRequest(serial, this.config.deviceId);
        } else {
            return new VerifySerialAction(serial);
        }
    }

    @Override
    public RegisterReadAction createReadAction(LoggerType loggerType, List<RegisterId> registerIds) {

        MeterEntry entry = this.config.findEntry(loggerType);
        // Logger types the config has no entry for are rejected here, before any request is built.
        if (entry == null) {
            throw new IllegalArgumentException(loggerType + " not available for meter");
        }
        // The entry's position becomes the logger capacity, that is, the number of rows read per
        // register; ReadLoggerAction accepts only LoggerType.DayLogger and throws for any other
        // type.
        return new ReadLoggerAction(loggerType, registerIds, this.config.deviceId, entry.position, this.config.chunkSize, this.config.deviceType, this.config.deltaMode);
    }
}
