/*
 * Switches the meter's RF status off with one KMP put-register request on the RFStatus register,
 * then reports DONE when the meter acknowledges and FAILED otherwise. setRfStatusOff does the
 * write and returns a boolean, catching any exception raised inside the request, while execute
 * only maps that boolean to a job state and moves step progress through 0/2, 1/2 and 2/2.
 */
package com.selvomex.readyapp.commandrunners;

import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.db.model.OrderCommand;
import com.selvomex.readyapp.order.status.JobState;
import com.selvomex.readyapp.order.status.ProgressTracker;
import com.selvomex.readyapp.order.status.StatusHolder;
import app.util.AppLog;
import app.util.ByteUtils;
import app.telegram.model.KmpLinkLayer;
import app.telegram.model.KmpPacket;
import meter.base.ByteConverter;
import meter.base.CrcKmpBytes;
import app.meter.identity.RequestBuilder;
import kmp.factory.PutRegisterRequest;
import kmp.message.NumericRegister;
import kmp.message.RegisterId;
import kmp.message.Unit;

public class SetRfStatusOffCommandRunner extends CommandRunner {

    public SetRfStatusOffCommandRunner(KmpCommunicationDevice meter, OrderCommand job, ProgressTracker progress, KmpConnection bridge) {
        super(meter, job, progress, bridge);
    }

    @Override
    public StatusHolder execute() {
        String tag = "SetRFStatusOffCommandRunner";
        AppLog.logInfo(tag, "StartSystemConnectCommandRunner on SN: " + meter.serialNumber);
        progress.setStepProgress(0, 2);

        boolean success = setRfStatusOff(meter.serialNumber);

        progress.setStepProgress(1, 2);
        StatusHolder status = new StatusHolder();
        // A failure here sets FAILED without an error code, unlike the runners that attach
        // COMMUNICATION_ERROR.
        if (success) {
            status.setState(JobState.DONE);
            AppLog.logInfo(tag, "Set RfStatusOff success");
        } else {
            status.setState(JobState.FAILED);
            AppLog.logInfo(tag, "Set RfStatusOff failed");
        }
        progress.setStepProgress(2, 2);

        return status;
    }

    private boolean setRfStatusOff(String serialNumber) {
        String tag = "SetRFStatusOffCommandRunner";
        // Value sent with the register write is derived from the CRC of the serial number bytes
        short serialNumberFormatted = ByteUtils.bytesToShort(CrcKmpBytes.crcKmpSwapped(ByteConverter.intToBytesBe(Integer.valueOf(serialNumber))), false);

        try
        {
            // A one-byte numeric RFStatus register whose value is 1; the CRC-derived short travels
            // alongside it in the put request.
            NumericRegister rfStatusRegister = new NumericRegister(RegisterId.RFStatus, Unit.number, (byte) 1, 0, 1);
            PutRegisterRequest command = new PutRegisterRequest(rfStatusRegister, serialNumberFormatted);
            RequestBuilder request = new RequestBuilder(command);
            request.withDefaultMode();
            KmpLinkLayer linkLayer = request.build();
            // Uses a fixed timeout of 5 seconds instead of bridge.getDefaultTimeoutSec().
            KmpPacket response = bridge.openRequestFor(5, linkLayer);
            return response.isAck();
        }
        catch (Exception ex)
        {
            AppLog.logError(tag, "Could not set RfStatus off", ex);
            return false;
        }
    }
}
