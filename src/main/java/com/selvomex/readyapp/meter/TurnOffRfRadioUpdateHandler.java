/*
 * Writes 1 to the RFStatus register, logged as turning the RF radio off, in a put request that
 * also carries a 16-bit value derived from the device's serial number. execute validates its
 * arguments and stores the connection for sendRfStatus. It returns whether the meter acknowledged;
 * meterAddress plays no part.
 */
package com.selvomex.readyapp.meter;

import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.connection.KmpConnection;
import app.util.AppLog;
import app.util.ByteUtils;
import meter.base.ByteConverter;
import meter.base.CrcKmpBytes;
import kmp.factory.PutRegisterRequest;
import app.meter.identity.RequestBuilder;
import kmp.message.NumericRegister;
import kmp.message.RegisterId;
import kmp.message.Unit;
import app.telegram.model.KmpLinkLayer;
import app.telegram.model.KmpPacket;

public class TurnOffRfRadioUpdateHandler implements UpdateHandler {

    public KmpConnection kmpManager;

    @Override
    public boolean execute(KmpConnection kmpManager, KmpCommunicationDevice kmpCommunicationDevice, int meterAddress) {
        if (kmpManager == null) {
            throw new IllegalArgumentException("Missing kmpCommunicationManager");
        }

        if (kmpCommunicationDevice == null) {
            throw new IllegalArgumentException("Missing kmpCommunicationDevice");
        }

        this.kmpManager = kmpManager;

        boolean succeded = sendRfStatus(kmpCommunicationDevice.serialNumber);
        AppLog.logInfo("TurnOffRfRadioUpdateHandler", "Set Rf Status Off succeeded: " + succeded);
        return succeded;
    }

    private boolean sendRfStatus(String serialNumber) {
        // Integer.valueOf throws NumberFormatException for a serial that is not a decimal int.
        // This call sits before the try, so that error reaches execute's caller instead of being
        // logged.
        int value = Integer.valueOf(serialNumber);

        // The serial's four big-endian bytes go through crcKmpSwapped, and the result is read as a
        // short with false as the order flag; this short is passed to PutRegisterRequest with the
        // register.
        byte[] array = ByteConverter.intToBytesBe(value);

        array = CrcKmpBytes.crcKmpSwapped(array);

        short retval = ByteUtils.bytesToShort(array, false);
        try {
            NumericRegister numericRegister = new NumericRegister(RegisterId.RFStatus, Unit.number, (byte) 1, 0, 1);
            PutRegisterRequest param = new PutRegisterRequest(numericRegister, retval);
            RequestBuilder builder = new RequestBuilder(param);

            builder.withDefaultMode();

            KmpLinkLayer packet = builder.build();
            KmpPacket meterResponsePacket = kmpManager.sendCommand(kmpManager.getDefaultTimeoutSec(), packet);
            return meterResponsePacket.isAck();
        } catch (Exception e) {
            AppLog.logError("TurnOffRfRadioUpdateHandler", "Could not set RfStatus off", e);
        }
        return false;
    }
}
