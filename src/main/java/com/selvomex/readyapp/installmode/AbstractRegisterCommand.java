/*
 * Sends single KMP register reads and writes over a KmpConnection for the installation-mode
 * commands, which subclass it and implement getType and execute. Each helper builds a request and
 * wraps it in a link layer through RequestBuilder. It then sends it with the connection's default
 * timeout and inspects the reply packet. Requests go either in default mode or, for the ByAddress
 * variants, through withAltSerial to a given id with a send sequence taken from the connection.
 * Read failures surface as InstallationException, while the write helpers report failure only
 * through their boolean result.
 */
package com.selvomex.readyapp.installmode;

import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.installation.mode.InstallationAbortedException;
import com.selvomex.readyapp.installation.mode.InstallationException;
import com.selvomex.readyapp.installation.mode2.InstallationModeDevice;
import com.selvomex.readyapp.installation.worker.WorkerStep;
import com.selvomex.readyapp.model.DeviceCheckError;

import kmp.factory.PutRegisterRequest;
import kmp.factory.RegisterIdsRequest;
import kmp.factory.RegisterListResponse;
import kmp.message.KmpRegister;
import kmp.message.RegisterId;

import app.meter.identity.RequestBuilder;
import app.telegram.model.KmpLinkLayer;
import app.telegram.model.KmpPacket;
import app.util.AppLog;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractRegisterCommand {
    /**
     * Identifies which worker step a subclass performs; each shown subclass returns a fixed
     * constant.
     */
    public abstract WorkerStep getType();

    /**
     * Subclasses report failure only by throwing. InstallationAbortedException is kept apart from
     * InstallationException, for example when the module flags show the request is unsupported.
     */
    public abstract void execute(KmpConnection connection, InstallationModeDevice device) throws InstallationException, InstallationAbortedException;

    /**
     * Returns the reply's register list, or null when the reply carries some other command type.
     * Callers pass that null on, and extractRegisterValue turns it into UNSUPPORTED_METER.
     */
    List<KmpRegister> readRegisters(KmpConnection connection, List<RegisterId> registerIds) throws InstallationException {
        try {
            RegisterIdsRequest command = new RegisterIdsRequest(registerIds);
            RequestBuilder builder = new RequestBuilder(command);
            builder.withDefaultMode();
            KmpLinkLayer linkLayer = builder.build();

            KmpPacket kmpPacket = connection.sendCommand(connection.getDefaultTimeoutSec(), linkLayer);
            if (kmpPacket.command instanceof RegisterListResponse) {
                RegisterListResponse response = (RegisterListResponse) kmpPacket.command;
                return response.registers;
            } else {
                return null;
            }
        } catch (Exception exception) {
            // Any exception from building, sending or casting is logged and rethrown as a
            // communication error, so the underlying cause reaches only the log.
            AppLog.logError("InstallationModeCommand", "Failed to get registers", exception);
            throw new InstallationException(DeviceCheckError.COMMUNICATION_ERROR_METER);
        }
    }

    /**
     * Same as readRegisters, but the request is addressed with withAltSerial to the given id,
     * using the connection's next send sequence.
     */
    private List<KmpRegister> readRegistersByAddress(KmpConnection connection, List<RegisterId> registerIds, int id) throws InstallationException {
        try {
            RegisterIdsRequest command = new RegisterIdsRequest(registerIds);
            RequestBuilder builder = new RequestBuilder(command);
            // Each call takes a sequence number from the connection, so one read uses one sequence
            // value.
            builder.withAltSerial(id, connection.nextSendSequence());
            KmpLinkLayer linkLayer = builder.build();
            KmpPacket kmpPacket = connection.sendCommand(connection.getDefaultTimeoutSec(), linkLayer);

            if (kmpPacket.command instanceof RegisterListResponse) {
                RegisterListResponse response = (RegisterListResponse) kmpPacket.command;
                return response.registers;
            } else {
                return null;
            }
        } catch (Exception exception) {
            AppLog.logError("InstallationModeCommand", "Failed to get registers by address", exception);
            throw new InstallationException(DeviceCheckError.COMMUNICATION_ERROR_METER);
        }
    }

    /**
     * Scans for the first register whose id equals the requested one and returns its value. A null
     * list or no match is reported as UNSUPPORTED_METER, while a failure reading the value counts
     * as a communication error. Example: asking for ModuleInstallationsReq and getting back a list
     * without it throws UNSUPPORTED_METER.
     */
    private long extractRegisterValue(List<KmpRegister> registers, RegisterId registerId) throws InstallationException {
        if (registers != null) {
            for (KmpRegister reply : registers) {
                if (reply.registerId.equals(registerId)) {
                    try {
                        return reply.getValue();
                    } catch (Exception exception) {
                        AppLog.logError("InstallationModeCommand", "Failed to get register value", exception);
                        throw new InstallationException(DeviceCheckError.COMMUNICATION_ERROR_METER);
                    }
                }
            }
        }

        AppLog.logVerbose("InstallationModeCommand", "Did not receive expected register from meter");
        throw new InstallationException(DeviceCheckError.UNSUPPORTED_METER);
    }

    /**
     * Wraps the one id in a list so the batch read can be reused, then picks that id's value back
     * out of the reply.
     */
    long readRegister(KmpConnection connection, RegisterId registerId) throws InstallationException {
        List<RegisterId> registerIds = new ArrayList<>();
        registerIds.add(registerId);
        List<KmpRegister> registers = this.readRegisters(connection, registerIds);
        return extractRegisterValue(registers, registerId);
    }

    long readRegisterByAddress(KmpConnection connection, RegisterId registerId, int id) throws InstallationException {
        List<RegisterId> registerIds = new ArrayList<>();
        registerIds.add(registerId);
        List<KmpRegister> registers = this.readRegistersByAddress(connection, registerIds, id);
        return this.extractRegisterValue(registers, registerId);
    }

    /**
     * Sends the register with the given short and returns true only when the meter acknowledges.
     * Any exception is logged and yields false, so callers must check the result and choose their
     * own error.
     */
    boolean writeRegister(KmpConnection connection, KmpRegister register, short value) {
        try {
            PutRegisterRequest command = new PutRegisterRequest(register, value);
            RequestBuilder builder = new RequestBuilder(command);
            builder.withDefaultMode();
            KmpLinkLayer linkLayer = builder.build();
            KmpPacket kmpPacket = connection.sendCommand(connection.getDefaultTimeoutSec(), linkLayer);
            return kmpPacket.isAck();
        } catch (Exception exception) {
            AppLog.logError("InstallationModeCommand", "Failed to set register", exception);
        }

        return false;
    }

    boolean writeRegisterByAddress(KmpConnection connection, KmpRegister register, int id, short value) {
        try {
            PutRegisterRequest command = new PutRegisterRequest(register, value);
            RequestBuilder builder = new RequestBuilder(command);
            // Like the read variant, this addresses the write to the given id and takes a sequence
            // number from the connection.
            builder.withAltSerial(id, connection.nextSendSequence());
            KmpLinkLayer linkLayer = builder.build();
            KmpPacket kmpPacket = connection.sendCommand(connection.getDefaultTimeoutSec(), linkLayer);
            return kmpPacket.isAck();
        } catch (Exception exception) {
            AppLog.logError("InstallationModeCommand", "Failed to set register", exception);
        }

        return false;
    }
}
