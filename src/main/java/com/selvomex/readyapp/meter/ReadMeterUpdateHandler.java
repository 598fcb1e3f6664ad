/*
 * Reads a meter and records the result as an order execution. execute asks the module for its type
 * and builds a meter identity from the reply, then reads Volume1 and converts each returned
 * register to a RegisterValue. It passes that list, the cached meter found by the device's serial
 * number and the current time to OrderExecutionUtil. The database and repository fields come from
 * the constructor and are used only in that last step.
 */
package com.selvomex.readyapp.meter;

import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.MeterOrderStatus;
import com.selvomex.readyapp.db.model.RegisterValue;
import com.selvomex.readyapp.orderexecution.OrderExecutionUtil;
import com.selvomex.readyapp.util.DateUtils;
import com.selvomex.readyapp.cache.MeterRepository;
import app.util.AppLog;
import app.telegram.decode.DeviceType;
import app.devices.MeterRecord;
import kmp.factory.RegisterIdsRequest;
import kmp.factory.RegisterListResponse;
import app.module.GetRadioStateRequest;
import app.module.ModuleTypeResponse;
import app.meter.identity.MeterIdentity;
import app.meter.identity.RequestBuilder;
import app.meter.identity.ValueFormatter;
import kmp.message.KmpRegister;
import kmp.message.RegisterId;
import app.telegram.model.KmpLinkLayer;
import app.telegram.model.KmpPacket;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReadMeterUpdateHandler implements UpdateHandler {

    private static String logTag = "ReadMeterUpdateHandler";

    public PersistenceManager database;
    public MeterRepository meterRepository;

    public ReadMeterUpdateHandler(PersistenceManager database, MeterRepository meterRepository) {
        this.database = database;
        this.meterRepository = meterRepository;
    }

    /**
     * meterAddress is not used here. The method returns false when the reply is not a module type
     * response, and throws when that type is unsupported.
     */
    @Override
    public boolean execute(KmpConnection kmpManager, KmpCommunicationDevice kmpCommunicationDevice, int meterAddress) throws Exception {
        if (kmpManager == null) {
            throw new IllegalArgumentException("Missing kmpCommunicationManager");
        }

        if (kmpCommunicationDevice == null) {
            throw new IllegalArgumentException("Missing kmpCommunicationDevice");
        }

        // Built in default mode, with no address or send sequence attached, unlike the
        // alternate-serial requests of the AMI handlers.
        RequestBuilder moduleRequestBuilder = new RequestBuilder(new GetRadioStateRequest());
        moduleRequestBuilder.withDefaultMode();
        KmpLinkLayer packet = moduleRequestBuilder.build();

        KmpPacket meterResponsePacket = kmpManager.sendCommand(kmpManager.getDefaultTimeoutSec(), packet);

        ModuleTypeResponse moduleTypeResponse = null;

        if (meterResponsePacket.command instanceof ModuleTypeResponse) {
            moduleTypeResponse = (ModuleTypeResponse)meterResponsePacket.command;
        }
        if (moduleTypeResponse == null) {
            return false;
        }

        MeterIdentity meterIdentity = MeterIdentity.create(moduleTypeResponse);
        if (meterIdentity == null) {
            throw new Exception("MainType/SubType combination is not supported");
        }
        // meterType from the identity decides how ValueFormatter turns each register into a
        // record.
        List<RegisterValue> registerValues = readRegisters(kmpManager, meterIdentity.meterType);
        // The execution is stamped with this moment, separate from the readTime that each register
        // value already carries.
        OrderExecutionUtil.createOrderExecution(
                database,
                meterRepository.getMeterBySerialNumber(kmpCommunicationDevice.serialNumber),
                registerValues,
                new Date(), false);

        AppLog.logInfo(logTag, "Meter read succeeded: " + registerValues.size() + " " + true);
        return true;
    }



    /**
     * Requests Volume1 only. The reply command is cast without a type check, so a reply that is
     * not a RegisterListResponse ends in a ClassCastException that execute lets propagate.
     */
    private List<RegisterValue> readRegisters(KmpConnection kmpManager, DeviceType meterType) {
        List<RegisterId> registerIds = new ArrayList<>();
        RegisterId volume1 = RegisterId.Volume1;
        registerIds.add(volume1);

        RegisterIdsRequest param = new RegisterIdsRequest(registerIds);
        RequestBuilder builder = new RequestBuilder(param);
        builder.withDefaultMode();
        KmpLinkLayer packet = builder.build();
        KmpPacket meterResponsePacket = kmpManager.sendCommand(kmpManager.getDefaultTimeoutSec(), packet);
        RegisterListResponse registerList = (RegisterListResponse) meterResponsePacket.command;

        List<RegisterValue> registerValues = new ArrayList<>();

        // Keeps the meter's reply order. An empty register list gives an empty result, and execute
        // still records the execution and returns true.
        for (KmpRegister register : registerList.registers) {
            AppLog.logInfo(logTag, "Register read: " + register.toString());
            registerValues.add(toRegisterValue(meterType, register));
        }
        return registerValues;
    }



    /**
     * Formats the register for the meter type, keeping the formatted value beside the raw value
     * and scale as origin fields. Both unit fields receive the same record unit. readTime is taken
     * when each register is converted, and each value gets its own new MeterOrderStatus.
     */
    private RegisterValue toRegisterValue(DeviceType meterType, KmpRegister kmpRegister) {
        RegisterValue registerValue = new RegisterValue();

        MeterRecord meterRecord = ValueFormatter.toRecord(kmpRegister, meterType);
        registerValue.obisCode = meterRecord.obisCode;
        registerValue.value = meterRecord.value;

        registerValue.unit = meterRecord.unit;
        registerValue.originUnit = meterRecord.unit;
        registerValue.originValue = meterRecord.rawValue;
        registerValue.originScale = meterRecord.scale;

        registerValue.readTime = DateUtils.formatTimestamp(new Date());
        registerValue.meterOrderStatus = new MeterOrderStatus();
        return registerValue;
    }


}
