/*
 * Carries out the two steps of a device check. setInstallMode opens a session if needed, reads
 * four registers to confirm the meter is set up for AMI, and only then writes installFrameId into
 * the installation request register. requestInstallFrame asks a remote service for device info
 * records, decodes each record's KMP frame, and keeps only the records whose register value equals
 * that same installFrameId. It returns one CollectorData per collector serial number. The
 * installFrameId is what ties the write to the meter to the records found later on the server.
 */
package com.selvomex.readyapp.model;

import android.content.Context;

import app.util.AppLog;
import app.meter.identity.RequestBuilder;
import kmp.factory.PutRegisterRequest;
import kmp.factory.RegisterIdsRequest;
import kmp.factory.RegisterListResponse;
import kmp.message.KmpRegister;
import kmp.message.NumericRegister;
import kmp.message.RegisterId;
import kmp.message.Unit;
import app.telegram.model.KmpBuffer;
import app.telegram.model.KmpCommand;
import app.telegram.model.KmpLinkLayer;

import com.selvomex.readyapp.R;
import com.selvomex.readyapp.api.DeviceCheckApiClient;
import com.selvomex.readyapp.api.InstallationDataApi;
import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.meter.AmiAmrMode;
import com.selvomex.readyapp.meter.AmiState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DeviceCheckHandler implements DeviceChecker {

    private Context context;
    /**
     * This connection is shared with DeviceCheckManager, which resets it when a check is
     * cancelled.
     */
    private KmpConnection connection;

    public DeviceCheckHandler(Context context, KmpConnection connection) {
        this.context = context;
        this.connection = connection;
    }

    @Override
    public boolean setInstallMode(KmpCommunicationDevice deviceInfo, int installFrameId) {
        AppLog.logInfo("DeviceCheckHandler", "setDeviceInInstallationMode called");

        // A session is opened only when the device is not already available, so an existing
        // session is reused.
        if(!connection.isDeviceAvailable(deviceInfo)) {
            connection.openSessionFor(300, deviceInfo);
        }

        int address = getAltSerialAddress();

        // The install request is written only when isAmiMode passes. Otherwise && skips the
        // write and the result is false.
        return isAmiMode(address) && writeInstallModeRequest(address, RegisterId.ModuleInstallationReqID, Unit.number, installFrameId);
    }

    @Override
    public DeviceData requestInstallFrame(String deviceId, int installFrameId) {
        // A new Retrofit client is built on every call, pointed at the endpoint held in a string
        // resource.
        InstallationDataApi installation = DeviceCheckApiClient
                .createClient(context.getString(R.string.endpoint_device_monitor))
                .create(InstallationDataApi.class);
        retrofit2.Call<List<DeviceInfo>> callInstallationData = installation.getInstallationData(deviceId, "KAM");
        try {
            // execute() runs synchronously on the caller's thread. Retrofit's body() is null for a
            // non-2xx response, which then falls through to the no-frames path.
            List<DeviceInfo> deviceInfos = callInstallationData.execute().body();
            if (deviceInfos != null && deviceInfos.size() > 0) {
                DeviceData deviceData = buildDeviceData(deviceInfos, installFrameId, deviceId);
                if (deviceData != null) {
                    AppLog.logDebug("DeviceCheckHandler", "Retrieved install frames: " + deviceData);
                    return deviceData;
                }
            }
        } catch (Exception e) {
            // Network failures and frame decode errors raised by buildDeviceData end here, so this
            // method returns null instead of throwing.
            AppLog.logError("DeviceCheckHandler", "Could not get device install frame", e);
        }

        AppLog.logDebug("DeviceCheckHandler", "No install frames received");
        return null;
    }


    private boolean writeInstallModeRequest(int address, RegisterId registerId, Unit unit, int value) {
        NumericRegister register = new NumericRegister(registerId, unit, (byte) 4, 0, value);
        PutRegisterRequest command = new PutRegisterRequest(register);
        RequestBuilder requestBuilder = new RequestBuilder(command);
        // Each frame takes its sequence number from the connection when the request is built.
        requestBuilder.withAltSerial(address, connection.nextSendSequence());
        KmpLinkLayer frame = requestBuilder.build();
        // The write counts as done only when the meter's reply is an acknowledgement.
        return connection.sendCommand(connection.getDefaultTimeoutSec(), frame).isAck();
    }

    /**
     * A record is kept only if its decoded frame id equals installFrameId, and the first record
     * for each collector serial wins. For example, the records (C1, -70, match), (C1, -60, match)
     * and (C2, -80, other) give a single CollectorData of C1 with rssi -70. Collector order
     * follows the HashMap, not the server order. With no match it returns null, which the caller
     * treats as no frames.
     */
    private DeviceData buildDeviceData(List<DeviceInfo> deviceInfos, int installFrameId, String deviceId) throws Exception {
        HashMap<String, CollectorData> collectorDataMap = new HashMap<>();

        for(DeviceInfo deviceInfo : deviceInfos) {
            int parsedFrameId = readInstallFrameId(deviceInfo.kmpAppFrame);
            if (parsedFrameId == installFrameId) {
                // To verify there are no duplicated serial numbers
                if(!collectorDataMap.containsKey(deviceInfo.collectorSerialNumber)) {
                    CollectorData collectorData = new CollectorData(deviceInfo.collectorSerialNumber, deviceInfo.rssi);
                    collectorDataMap.put(deviceInfo.collectorSerialNumber, collectorData);
                }
            }
        }

        if (collectorDataMap.size() > 0) {
            List<CollectorData> collectors = new ArrayList<>();
            collectors.addAll(collectorDataMap.values());
            return new DeviceData(deviceId, collectors);
        }

        return null;
    }

    /**
     * The frame counts only if it decodes to exactly one register and that register is
     * ModuleInstallationReqID; anything else returns -1. Parse failures propagate as exceptions to
     * requestInstallFrame.
     */
    private int readInstallFrameId(String kmpData) throws Exception {
        RegisterListResponse registerListResponse = new RegisterListResponse();
        registerListResponse.read(new KmpBuffer(kmpData));
        if (registerListResponse.registers.size() == 1 && registerListResponse.registers.get(0).registerId == RegisterId.ModuleInstallationReqID) {
            return (int)registerListResponse.registers.get(0).getValue();
        }
        return -1;
    }

    /**
     * All four registers are read in one request. Each flag can only be set by the register with
     * its own id, so if a register is absent from the reply, or the read returns null, the result
     * is false.
     */
    private boolean isAmiMode(int address) {
        boolean amiStateOn = false;
        boolean amiStatusIsAmi = false;
        boolean uplinkFrequencySet = false;
        boolean downlinkFrequencySet = false;

        List<RegisterId> ids = new ArrayList<>();
        ids.add(RegisterId.RFAMIState);
        ids.add(RegisterId.RFAMIStatus);
        ids.add(RegisterId.UplinkFrequency);
        ids.add(RegisterId.DownlinkFrequency);

        List<KmpRegister> registers = readRegisters(address, ids);
        if (registers != null) {
            for(KmpRegister register : registers) {
                // The state and status are compared with the numeric codes of AmiState.ON and
                // AmiAmrMode.AMI, after casting the register value to int.
                if(register.registerId == RegisterId.RFAMIState && (int) register.getValue() == AmiState.ON.convert()) {
                    amiStateOn = true;
                }else if(register.registerId == RegisterId.RFAMIStatus && (int) register.getValue() == AmiAmrMode.AMI.convert()) {
                    amiStatusIsAmi = true;
                }else if(register.registerId == RegisterId.UplinkFrequency && (int) register.getValue() > 0) {
                    uplinkFrequencySet = true;
                }else if(register.registerId == RegisterId.DownlinkFrequency && (int) register.getValue() > 0) {
                    downlinkFrequencySet = true;
                }
            }
        }
        AppLog.logInfo("DeviceCheckHandler", "AmiStateOn: "+amiStateOn+" amiStatusIsAmi: "+amiStatusIsAmi+" uplinkFrequencySet: "+uplinkFrequencySet+" downlinkFrequencySet: "+downlinkFrequencySet);
        return amiStateOn && amiStatusIsAmi && uplinkFrequencySet && downlinkFrequencySet;
    }

    /**
     * Builds a register read request addressed the same way as the install mode write, and sends
     * it with the connection's default timeout.
     */
    private List<KmpRegister> readRegisters(int address, List<RegisterId> registerIds) {
        RegisterIdsRequest registerRequest = new RegisterIdsRequest(registerIds);
        RequestBuilder requestBuilder = new RequestBuilder(registerRequest);
        requestBuilder.withAltSerial(address, connection.nextSendSequence());
        KmpLinkLayer linkFrame2 = requestBuilder.build();

        KmpCommand cmd2 = connection.sendCommand(connection.getDefaultTimeoutSec(), linkFrame2).command;

        // Any other reply type yields null, which isAmiMode treats as not AMI.
        if (cmd2 instanceof RegisterListResponse) {
            return ((RegisterListResponse) cmd2).registers;
        }
        return null;
    }

    private int getAltSerialAddress() {
        // The same value is passed to RequestBuilder.withAltSerial for both the register read and the
        // write.
        return 512;
    }

}
