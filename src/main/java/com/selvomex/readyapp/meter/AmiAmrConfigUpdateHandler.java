/*
 * Base class for handlers that set a meter's radio mode. execute stores the connection and, if the
 * device is not available, opens a request for it; subclasses then read and write registers at
 * meterAddress through the package-private helpers. Reads go through readRegisters, which sends a
 * register-id request addressed by meterAddress and the connection's next send sequence, and
 * returns the reply's register list or null. Writes go through writeRegister, which sends one
 * numeric register and reports whether the reply was an acknowledgement. Both send helpers use the
 * kmpManager field, so execute must run before either of them.
 */
package com.selvomex.readyapp.meter;

import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.connection.KmpConnection;
import app.util.AppLog;
import kmp.factory.PutRegisterRequest;
import kmp.factory.RegisterIdsRequest;
import kmp.factory.RegisterListResponse;
import app.meter.identity.RequestBuilder;
import kmp.message.KmpRegister;
import kmp.message.NumericRegister;
import kmp.message.RegisterId;
import kmp.message.Unit;
import app.telegram.model.KmpCommand;
import app.telegram.model.KmpLinkLayer;
import app.telegram.model.KmpPacket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class AmiAmrConfigUpdateHandler implements UpdateHandler {

    private static String logTag = "AmiAmrConfigurationUpdateHandler";

    /**
     * Set by execute and read by readRegisters and writeRegister; it stays null until execute has
     * run.
     */
    public KmpConnection kmpManager;

    @Override
    public boolean execute(KmpConnection kmpManager, KmpCommunicationDevice kmpCommunicationDevice, int meterAddress) throws Exception {
        // Stored before the null check; a null connection is stored and then rejected by the
        // exception below, so ensureDeviceConnected never runs with it.
        this.kmpManager = kmpManager;

        if (kmpManager == null) {
            throw new Exception("KmpCommuncationManager is null. Remember to set it!");
        }

        ensureDeviceConnected(kmpCommunicationDevice);

        // True whenever nothing is thrown; meterAddress plays no part here, and the subclasses
        // pass it on to the register helpers themselves.
        return true;
    }

    /**
     * Reads only RFAMIStatus and masks it with AMR's value 4, so only that bit decides the mode: a
     * status of 6 gives 6 & 4 = 4, which is AMR, and 3 gives 0, which is AMI. A null list, or any
     * count other than one register, yields UNKNOWN.
     */
    AmiAmrMode readAmiStatus(int meterAddress) {
        ArrayList<RegisterId> rids = new ArrayList();
        rids.add(RegisterId.RFAMIStatus);
        List<KmpRegister> registers = readRegisters(meterAddress, rids);

        if (registers == null || registers.size() != 1) {
            return AmiAmrMode.UNKNOWN;
        }
        KmpRegister amiStatus = registers.get(0);
        if (amiStatus.registerId == RegisterId.RFAMIStatus) {
            int amiAmrModeMask = (int)amiStatus.getValue();
            AppLog.logInfo(logTag, "AMI STATUS : " + amiAmrModeMask);
            return AmiAmrMode.fromValue(amiAmrModeMask & AmiAmrMode.AMR.convert());
        }
        // Reached when the single register returned carries an id other than RFAMIStatus.
        return AmiAmrMode.UNKNOWN;
    }

    /**
     * openRequestFor, with 300 as its first argument, is called only when the connection reports
     * the device unavailable; an available device is left as it is.
     */
    private void ensureDeviceConnected(KmpCommunicationDevice kmpCommunicationDevice) {
        if (!kmpManager.isDeviceAvailable(kmpCommunicationDevice)) {
            kmpManager.openRequestFor(300, kmpCommunicationDevice);
        }
    }

    /**
     * Written as a one-byte number holding the enum's int, 0 for OFF and 1 for ON.
     */
    boolean setAmiState(int meterAddress, AmiState amiState) {
        AppLog.logInfo(logTag, "Setting AMIState: " + amiState.convert());
        return writeRegister(meterAddress, RegisterId.RFAMIState, Unit.number, (byte) 1, amiState.convert());
    }

    /**
     * The frequency is cast to int for a four-byte Hz register, so 100.9 is written as 100, and
     * values above Integer.MAX_VALUE become Integer.MAX_VALUE.
     */
    boolean setDownlinkFrequency(int meterAddress, double downlinkFrequency) {
        AppLog.logInfo(logTag, "Setting Downlink Frequency: " + downlinkFrequency + "hz");
        return writeRegister(meterAddress, RegisterId.DownlinkFrequency, Unit.Hz, (byte) 4, (int) downlinkFrequency);
    }

    /**
     * Same encoding as the downlink setter, applied to the UplinkFrequency register.
     */
    boolean setUplinkFrequency(int meterAddress, double uplinkFrequency) {
        AppLog.logInfo(logTag, "Setting Uplink Frequency: " + uplinkFrequency + "hz");
        return writeRegister(meterAddress, RegisterId.UplinkFrequency, Unit.Hz, (byte) 4, (int) uplinkFrequency);
    }

    /**
     * Both ids go in one request, and the result is true only when each is present with text other
     * than "0". A null reply list gives false, so a meter that answers without a register list
     * counts as lacking both.
     */
    boolean hasFrequencyRegisters(int meterAddress) {
        List<KmpRegister> registers = readRegisters(meterAddress, Arrays.asList(RegisterId.DownlinkFrequency, RegisterId.UplinkFrequency));
        if (registers == null) {
            return false;
        }
        boolean hasDownlinkFrequency = hasRegister(registers, RegisterId.DownlinkFrequency);
        boolean hasUplinkFrequency = hasRegister(registers, RegisterId.UplinkFrequency);

        AppLog.logInfo(logTag, "hasDownlinkFrequency: " + hasDownlinkFrequency);
        AppLog.logInfo(logTag, "hasUplinkFrequency: " + hasUplinkFrequency);
        return hasDownlinkFrequency && hasUplinkFrequency;
    }

    private boolean hasRegister(List<KmpRegister> registers, RegisterId expectedRegisterId) {
        boolean result = false;
        for(KmpRegister register : registers) {
            // A register whose text is exactly "0" counts as missing, so a meter with a zero
            // frequency stored reports the register as absent.
            if(register.registerId == expectedRegisterId && !register.getText().equals("0")) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Wraps the numeric register in a put request, addresses it the same way as readRegisters and
     * sends it with the connection's default timeout. The result is the reply's acknowledgement
     * flag.
     */
    private boolean writeRegister(int meterAddress, RegisterId registerId, Unit unit, byte dataLength, int value) {
        NumericRegister numericRegister = new NumericRegister(registerId, unit, dataLength, 0, value);
        PutRegisterRequest param = new PutRegisterRequest(numericRegister);
        RequestBuilder builder = new RequestBuilder(param);
        // The meter is addressed by meterAddress, using the connection's next send sequence.
        builder.withAltSerial(meterAddress, kmpManager.nextSendSequence());

        KmpLinkLayer packet = builder.build();
        KmpPacket meterResponsePacket = kmpManager.sendCommand(kmpManager.getDefaultTimeoutSec(), packet);
        return meterResponsePacket.isAck();
    }
    /**
     * Returns the list only when the reply command is a RegisterListResponse. Any other reply
     * gives null, which readAmiStatus maps to UNKNOWN and hasFrequencyRegisters to false.
     */
    private List<KmpRegister> readRegisters(int meterAddress, List<RegisterId> registerIds) {
        RegisterIdsRequest param = new RegisterIdsRequest(registerIds);
        RequestBuilder builder = new RequestBuilder(param);
        builder.withAltSerial(meterAddress, kmpManager.nextSendSequence());

        KmpLinkLayer packet = builder.build();
        KmpPacket meterResponsePacket = kmpManager.sendCommand(kmpManager.getDefaultTimeoutSec(), packet);

        KmpCommand kmpCommand = meterResponsePacket.command;
        if (kmpCommand instanceof RegisterListResponse) {
            RegisterListResponse registersContainer = (RegisterListResponse) kmpCommand;
            return registersContainer.registers;
        }

        return null;
    }
}
