/*
 * Handles the order command that clears a meter's tamper information. It sends a
 * ClearTamperRequest in default mode through the bridge and waits up to the bridge's default
 * timeout. The job is DONE when the reply is an ACK or a ClearTamperResponse, which
 * LenientKmpDispatcher builds for the Verification command id; any other reply fails with
 * COULD_NOT_CLEAR_INFOCODE. Progress goes from 0 of 1 to 1 of 1 on every path.
 */
package com.selvomex.readyapp.commandrunners;

import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.db.model.OrderCommand;
import com.selvomex.readyapp.error.WrappedException;
import com.selvomex.readyapp.order.status.ErrorCode;
import com.selvomex.readyapp.order.status.JobState;
import com.selvomex.readyapp.order.status.ProgressTracker;
import com.selvomex.readyapp.order.status.StatusHolder;
import app.meter.identity.RequestBuilder;
import app.telegram.model.KmpPacket;
import app.util.AppLog;
import meter.tamper.ClearTamperRequest;
import meter.tamper.ClearTamperResponse;

/**
 * Sends ClearTamperRequest. The job is DONE when the meter answers with a ClearTamperResponse or
 * an ACK.
 */
public class ClearTamperInfoCommandRunner extends CommandRunner {
    private static String tag = "ClearTamperInfoCommandRunner";

    ClearTamperInfoCommandRunner(KmpCommunicationDevice meter, OrderCommand job, ProgressTracker progress, KmpConnection bridge) {
        super(meter, job, progress, bridge);
    }

    @Override
    public StatusHolder execute() {
        AppLog.logInfo(tag, "ClearTamperInfo - SN: " + meter.serialNumber);
        progress.setStepProgress(0, 1);
        StatusHolder status = new StatusHolder();
        try {
            RequestBuilder request = new RequestBuilder(new ClearTamperRequest());
            // Default mode, where AddWMBusIdentityRunner instead sets an alt serial and sequence.
            request.withDefaultMode();
            KmpPacket response = bridge.openRequestFor(bridge.getDefaultTimeoutSec(), request.build());
            // Both reply forms are accepted, because the meter may acknowledge with either one.
            if (response.isAck() || response.command instanceof ClearTamperResponse) {
                status.setState(JobState.DONE);
            } else {
                status.setStateWithError(JobState.FAILED, ErrorCode.COULD_NOT_CLEAR_INFOCODE);
            }
        } catch (Exception e) {
            AppLog.logError(tag, "Could not clear tamper info - SN: " + meter.serialNumber, e);
            // Unlike in AddWMBusIdentityRunner, the error flag here is true only when the
            // exception is a WrappedException.
            status.setStateWithErrorFlag(JobState.FAILED, ErrorCode.COMMUNICATION_ERROR, e instanceof WrappedException);
        }
        // Reached after both success and failure, so the step always shows as complete.
        progress.setStepProgress(1, 1);
        return status;
    }
}
