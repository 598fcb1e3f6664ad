/*
 * Sends a single StartSystemConnect command to the meter and turns the reply into a job state:
 * DONE on an acknowledgement, FAILED otherwise. Progress is reported on a scale of 2, with the
 * halfway step set just before the request and the final step set after the try whatever the
 * outcome.
 */
package com.selvomex.readyapp.commandrunners;

import com.selvomex.meterdriver.kmp.commands.gcdcommands.StartSystemConnectCommand;
import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.db.model.OrderCommand;
import com.selvomex.readyapp.order.status.ErrorCode;
import com.selvomex.readyapp.order.status.JobState;
import com.selvomex.readyapp.order.status.ProgressTracker;
import com.selvomex.readyapp.order.status.StatusHolder;
import app.util.AppLog;
import app.telegram.model.KmpLinkLayer;
import app.telegram.model.KmpPacket;
import app.meter.identity.RequestBuilder;

/**
 * Sends StartSystemConnectCommand. It is addressed with withAltSerial and the connection's
 * next send sequence, not the default mode used by the other runners.
 */
public class StartSystemConnectCommandRunner extends CommandRunner {
    private static String tag = "StartSystemConnectCommandRunner";

    StartSystemConnectCommandRunner(KmpCommunicationDevice meter, OrderCommand job, ProgressTracker progress, KmpConnection bridge) {
        super(meter, job, progress, bridge);
    }
    
    @Override
    public StatusHolder execute() {
        AppLog.logInfo(tag, "StartSystemConnectCommandRunner on SN: " + meter.serialNumber);
        progress.setStepProgress(0, 2);

        StatusHolder status = new StatusHolder();
        try {
            progress.setStepProgress(1, 2);

            StartSystemConnectCommand command = new StartSystemConnectCommand();
            RequestBuilder request = new RequestBuilder(command);
            request.withAltSerial(0, bridge.nextSendSequence());
            KmpLinkLayer linkLayer = request.build();
            // The reply is awaited for up to the connection's default timeout.
            KmpPacket response = bridge.openRequestFor(bridge.getDefaultTimeoutSec(), linkLayer);

            if (response.isAck()) {
                status.setState(JobState.DONE);
                AppLog.logInfo(tag, "StartSystemConnect success");
            } else {
                // A negative reply fails the job without an error code, while an exception below
                // adds COMMUNICATION_ERROR.
                status.setState(JobState.FAILED);
                AppLog.logInfo(tag, "StartSystemConnect failed");
            }

        } catch (Exception ex) {
            AppLog.logError(tag, "StartSystemConnect failed", ex);
            // The feedback flag is set here for every exception type.
            status.setStateWithErrorFlag(JobState.FAILED, ErrorCode.COMMUNICATION_ERROR, true);
        }

        progress.setStepProgress(2, 2);
        return status;
    }
}
