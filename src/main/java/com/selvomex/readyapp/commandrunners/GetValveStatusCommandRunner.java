/*
 * Reads four valve registers from the meter in a single request and returns the parsed values as
 * the job result. The request uses the default mode and the connection's default timeout. A reply
 * that is not a register list is reported as COULD_NOT_GET_VALUE, and an exception as a
 * communication error.
 */
package com.selvomex.readyapp.commandrunners;

import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.db.model.OrderCommand;
import com.selvomex.readyapp.error.WrappedException;
import com.selvomex.readyapp.order.OrderUtils;
import com.selvomex.readyapp.order.status.ErrorCode;
import com.selvomex.readyapp.order.status.JobState;
import com.selvomex.readyapp.order.status.ProgressTracker;
import com.selvomex.readyapp.order.status.StatusHolder;
import app.meter.identity.RequestBuilder;
import app.telegram.model.KmpPacket;
import app.util.AppLog;
import kmp.factory.RegisterIdsRequest;
import kmp.factory.RegisterListResponse;
import kmp.message.RegisterId;

import java.util.Arrays;

/**
 * Reads ValveStatus, ValveProgress, InfoCode and ValveThrottlePosition once and returns them as the job's
 * result (the valve screen opens its throttle picker at the position read).
 */
public class GetValveStatusCommandRunner extends CommandRunner {
    private static String tag = "GetValveStatusCommandRunner";

    GetValveStatusCommandRunner(KmpCommunicationDevice meter, OrderCommand job, ProgressTracker progress, KmpConnection bridge) {
        super(meter, job, progress, bridge);
    }

    @Override
    public StatusHolder execute() {
        AppLog.logInfo(tag, "GetValveStatus - SN: " + meter.serialNumber);
        // Sets progress to zero of one before the blocking request; it reaches one of one after
        // the request on every handled path.
        progress.setStepProgress(0, 1);
        StatusHolder status = new StatusHolder();
        try {
            RequestBuilder request = new RequestBuilder(new RegisterIdsRequest(
                    Arrays.asList(RegisterId.ValveStatus, RegisterId.ValveProgress, RegisterId.InfoCode, RegisterId.ValveThrottlePosition)));
            request.withDefaultMode();
            // Waits up to the connection's default timeout for the reply.
            KmpPacket response = bridge.openRequestFor(bridge.getDefaultTimeoutSec(), request.build());
            // A reply carrying any other command type fails with COULD_NOT_GET_VALUE rather than a
            // communication error.
            if (response.command instanceof RegisterListResponse) {
                status.setStateWithResult(JobState.DONE, OrderUtils.parseRegisterResponse(response.command));
            } else {
                status.setStateWithError(JobState.FAILED, ErrorCode.COULD_NOT_GET_VALUE);
            }
        } catch (Exception e) {
            AppLog.logError(tag, "Could not read valve status - SN: " + meter.serialNumber, e);
            // The error flag is set only when the exception is a WrappedException.
            status.setStateWithErrorFlag(JobState.FAILED, ErrorCode.COMMUNICATION_ERROR, e instanceof WrappedException);
        }
        progress.setStepProgress(1, 1);
        return status;
    }
}
