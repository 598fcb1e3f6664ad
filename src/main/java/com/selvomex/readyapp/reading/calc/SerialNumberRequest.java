/*
 * Verifies a meter's serial by asking, addressed by device id, for the SerialNumber register
 * alone. A reply counts only if it holds exactly one ASCII SerialNumber register, whose text
 * becomes readSerial.
 */
package com.selvomex.readyapp.reading.calc;

import app.meter.identity.RequestBuilder;
import app.telegram.model.CommandWithByteId;
import kmp.factory.RegisterIdsRequest;
import kmp.factory.RegisterListResponse;
import kmp.message.KmpRegister;
import kmp.message.RegisterId;
import kmp.message.Unit;

import com.selvomex.readyapp.loggerreader.action.VerifySerialAction;

import java.util.Arrays;

public class SerialNumberRequest extends VerifySerialAction {

    public SerialNumberRequest(String serialNumber, Integer deviceId)
    {
        super(serialNumber);
        RegisterIdsRequest cmd = new RegisterIdsRequest(Arrays.asList(
                RegisterId.SerialNumber));
        RequestBuilder req = new RequestBuilder(cmd);
        req.withSerial(deviceId, (byte)1);
        request = req.build();
    }

    @Override
    public boolean handleResponse(CommandWithByteId commandWithByteId) {

        if (commandWithByteId instanceof RegisterListResponse) {
            RegisterListResponse registers = (RegisterListResponse) commandWithByteId;
            // Any RegisterListResponse ends the exchange by clearing the request, even when it
            // fails these checks and readSerial is left unchanged; other response types return
            // false and keep the request.
            if (!registers.registers.isEmpty()) {
                KmpRegister register = registers.registers.get(0);
                if (registers.registers.size() == 1 &&
                        register.unit == Unit.ASCIIdata &&
                        register.registerId == RegisterId.SerialNumber)
                {
                    readSerial = register.getText();
                }
            }
            request = null;
            return true;
        } else {
            return false;
        }
    }
}
