/*
 * Handles the order command that adds one wM-Bus identity to a bridge's list. It parses the
 * identity from the job args, builds an AddWMBusIdentityCommand, and sends it through the bridge
 * with the bridge's next send sequence. Only an ACK reply marks the job DONE. Progress is set to
 * step 1 of 2 before the work and to 2 of 2 after it, whatever the outcome.
 */
package com.selvomex.readyapp.commandrunners;

import com.selvomex.meterdriver.kmp.commands.gcdcommands.AddWMBusIdentityCommand;
import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.db.model.OrderCommand;
import com.selvomex.readyapp.identity.WMBusDeviceIdentity;
import com.selvomex.readyapp.order.status.ErrorCode;
import com.selvomex.readyapp.order.status.JobState;
import com.selvomex.readyapp.order.status.ProgressTracker;
import com.selvomex.readyapp.order.status.StatusHolder;
import app.meter.identity.RequestBuilder;
import app.telegram.model.KmpPacket;
import app.util.AppLog;

/**
 * AppInternal_AddWmbusIdToList: adds one wM-Bus identity to a bridge's list. args hold a
 * WMBusDeviceIdentity as JSON, as RemoveWMBusIdentityRunner takes them.
 */
public class AddWMBusIdentityRunner extends CommandRunner {

	private static String logTag = "AddWMBusIdentityRunner";

	AddWMBusIdentityRunner(KmpCommunicationDevice meter, OrderCommand command, ProgressTracker progress,
			KmpConnection bridge) {
		super(meter, command, progress, bridge);
	}

	@Override
	public StatusHolder execute() {
		StatusHolder statusHolder = new StatusHolder();
		progress.setStepProgress(1, 2);
		try {
			WMBusDeviceIdentity identity = WMBusDeviceIdentity.fromJson(job.args);
			// When the args do not yield an identity, the job fails with UNKNOWN and nothing is
			// sent.
			if (identity == null) {
				statusHolder.setStateWithError(JobState.FAILED, ErrorCode.UNKNOWN);
			} else {
				RequestBuilder builder = new RequestBuilder(new AddWMBusIdentityCommand(identity.identity, identity.identityType));
				// The request is addressed with alt serial 0 and the bridge's next send sequence.
				builder.withAltSerial(0, bridge.nextSendSequence());
				KmpPacket packet = bridge.openRequestFor(bridge.getDefaultTimeoutSec(), builder.build());
				AppLog.logInfo(logTag, "AddWMBusIdentityToList(" + job.args + ") succeeded: " + packet.isAck());
				// Only an ACK counts as success; any other reply fails with COULD_NOT_SET_VALUE.
				if (packet.isAck()) statusHolder.setState(JobState.DONE);
				else statusHolder.setStateWithError(JobState.FAILED, ErrorCode.COULD_NOT_SET_VALUE);
			}
		} catch (Exception e) {
			AppLog.logError(logTag, "AddWMBusIdentityToList failed", e);
			// Any exception, from parsing or from the exchange, is reported as a communication
			// error with the flag always true.
			statusHolder.setStateWithErrorFlag(JobState.FAILED, ErrorCode.COMMUNICATION_ERROR, true);
		}
		// Runs on every path, because the exceptions are caught above.
		progress.setStepProgress(2, 2);
		return statusHolder;
	}
}
