/*
 * Asks the MTU for a forced reading, then reads its Volume1 and SyncID, and reports the three
 * together as a ReadResult. Progress reaches one of two after the forced read and two of two at
 * the end on every handled path. The text of a MessageException becomes the ReadResult of a FAILED
 * status; any other exception becomes a COMMUNICATION_ERROR.
 */
package com.selvomex.readyapp.commandrunners;

import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.db.model.OrderCommand;
import com.selvomex.readyapp.error.MessageException;
import com.selvomex.readyapp.error.WrappedException;
import com.selvomex.readyapp.installation.mtu.MtuCommands;
import com.selvomex.readyapp.order.status.ErrorCode;
import com.selvomex.readyapp.order.status.JobState;
import com.selvomex.readyapp.order.status.ProgressTracker;
import com.selvomex.readyapp.order.status.ReadResult;
import com.selvomex.readyapp.order.status.StatusHolder;

import app.util.AppLog;

/**
 * Forces the MTU to read its meter over the three wires: the meter's id, the MTU's Volume1 and
 * SyncID, or the three-wire error the MTU reports (a ReadResult either way).
 */
public class ForceMtuReadingCommandRunner extends CommandRunner {

    ForceMtuReadingCommandRunner(KmpCommunicationDevice meter, OrderCommand job, ProgressTracker progress, KmpConnection bridge) {
        super(meter, job, progress, bridge);
    }

    @Override
    public StatusHolder execute() {
        StatusHolder status = new StatusHolder();
        try {
            String encodedOutputId = MtuCommands.forceReadMtu(bridge);
            // Set only after the forced read returns; a failure in that read skips straight to the
            // final two-of-two update.
            progress.setStepProgress(1, 2);
            // The two reads run only after the forced reading succeeded. An exception from either
            // one discards the output id and goes to the catch blocks.
            status.setStateWithResult(JobState.DONE, new ReadResult(encodedOutputId, MtuCommands.readVolume1(bridge), MtuCommands.readSyncId(bridge)));
        } catch (MessageException ex) {
            // No error code is set here, only the ReadResult built from the exception message.
            status.setStateWithResult(JobState.FAILED, new ReadResult(ex.getMessage()));
        } catch (Exception ex) {
            AppLog.logError("ForceMTUReadingCommandRunner", "Failed to force MTU reading", ex);
            status.setStateWithErrorFlag(JobState.FAILED, ErrorCode.COMMUNICATION_ERROR, ex instanceof WrappedException);
        }
        progress.setStepProgress(2, 2);
        return status;
    }
}
