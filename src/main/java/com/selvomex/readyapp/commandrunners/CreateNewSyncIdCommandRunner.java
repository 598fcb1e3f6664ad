/*
 * Sends one SyncID command to the MTU and turns the reply into the job's result. The operation
 * comes from job.args by enum name. The reply is cast to CreateSyncIdResponse, and its info and
 * register value are wrapped in a SyncInfo. Any exception along the way becomes a FAILED status
 * with a communication error.
 */
package com.selvomex.readyapp.commandrunners;

import com.selvomex.meterdriver.kmp.commands.mtucommand.CreateSyncIdResponse;
import com.selvomex.meterdriver.kmp.commands.mtucommand.SyncIdCommand;
import com.selvomex.meterdriver.kmp.commands.mtucommand.SyncIdOperation;
import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.db.model.OrderCommand;
import com.selvomex.readyapp.error.WrappedException;
import com.selvomex.readyapp.installation.mtu.MtuCommands;
import com.selvomex.readyapp.order.status.ErrorCode;
import com.selvomex.readyapp.order.status.JobState;
import com.selvomex.readyapp.order.status.ProgressTracker;
import com.selvomex.readyapp.order.status.StatusHolder;
import com.selvomex.readyapp.order.status.SyncInfo;

import app.util.AppLog;

/**
 * Resets or increments the MTU's SyncID, as the job's args (a SyncIdOperation name) say; the
 * MTU's answer comes back as a SyncInfo.
 */
public class CreateNewSyncIdCommandRunner extends CommandRunner {

    CreateNewSyncIdCommandRunner(KmpCommunicationDevice meter, OrderCommand job, ProgressTracker progress, KmpConnection bridge) {
        super(meter, job, progress, bridge);
    }

    @Override
    public StatusHolder execute() {
        StatusHolder status = new StatusHolder();
        try {
            // SyncIdOperation.valueOf needs args to match a constant name exactly. A misspelt name
            // throws IllegalArgumentException and null args throw NullPointerException; a reply of
            // another type fails the cast. The catch below handles all three.
            CreateSyncIdResponse response = (CreateSyncIdResponse) MtuCommands.request(bridge,
                    new SyncIdCommand(SyncIdOperation.valueOf(job.args)));
            status.setStateWithResult(JobState.DONE, new SyncInfo(response.info, response.syncIdRegister));
        } catch (Exception ex) {
            AppLog.logError("CreateNewSyncIdCommandRunner", "Failed to create a new SyncID", ex);
            // The error flag is set only when the failure arrived as a WrappedException.
            status.setStateWithErrorFlag(JobState.FAILED, ErrorCode.COMMUNICATION_ERROR, ex instanceof WrappedException);
        }
        // Runs after success and failure alike, so the tracker ends at one of one step.
        progress.setStepProgress(1, 1);
        return status;
    }
}
