/*
 * Removes one WMBus identity, given as JSON in the job args, by sending a remove command to the
 * bridge and turning the reply into a job status. Progress moves to 1 of 2 before parsing and to 2
 * of 2 at the end, whatever the outcome. A null parse result fails with UNKNOWN and sends nothing,
 * a negative reply fails with a set-value error, and any exception fails with a communication
 * error.
 */
package com.selvomex.readyapp.commandrunners;

import com.selvomex.meterdriver.kmp.commands.gcdcommands.RemoveWMBusIdentityCommand;
import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.db.model.OrderCommand;
import com.selvomex.readyapp.identity.WMBusDeviceIdentity;
import com.selvomex.readyapp.mapper.GsonProvider;
import com.selvomex.readyapp.order.status.ErrorCode;
import com.selvomex.readyapp.order.status.JobState;
import com.selvomex.readyapp.order.status.ProgressTracker;
import com.selvomex.readyapp.order.status.StatusHolder;
import app.meter.identity.RequestBuilder;
import app.telegram.model.KmpLinkLayer;
import app.telegram.model.KmpPacket;
import app.util.AppLog;

public class RemoveWMBusIdentityRunner extends CommandRunner {
	
	private static String logTag = "RemoveWMBusIdentityFromListCommandRunner";

	RemoveWMBusIdentityRunner(KmpCommunicationDevice meter, OrderCommand command, ProgressTracker progress,
			KmpConnection bridge) {
		super(meter, command, progress, bridge);
	}

	@Override
	public StatusHolder execute() {

		AppLog.logInfo(logTag, "RemoveWMBusIdentityFromList("+job.args+") - SN: " + meter.serialNumber);

		progress.setStepProgress(0, 2);
		StatusHolder statusHolder = new StatusHolder();

		try {
			progress.setStepProgress(1, 2);

			// Malformed JSON makes Gson throw here, which lands in the catch rather than the null
			// branch.
			WMBusDeviceIdentity identity = GsonProvider.getGson().fromJson(job.args, WMBusDeviceIdentity.class);
				
			// Null or empty args give a null identity, so no request reaches the bridge.
			if (identity!= null) {
				boolean success = sendRemoveIdentity(identity);

				AppLog.logInfo(logTag, "RemoveWMBusIdentityFromList command succeeded: "+ success);

				if (success) {
					statusHolder.setState(JobState.DONE);
				} else {
					statusHolder.setStateWithError(JobState.FAILED, ErrorCode.COULD_NOT_SET_VALUE);
				}
			} else {
				AppLog.logVerbose(logTag, "Could not create WMBusIdentityData from json: "+job.args);
				statusHolder.setStateWithError(JobState.FAILED, ErrorCode.UNKNOWN);
			}

		} catch (Exception e) {
			// Unlike the put-register runner, the error flag is set to true for every caught
			// exception.
			statusHolder.setStateWithErrorFlag(JobState.FAILED, ErrorCode.COMMUNICATION_ERROR, true);
		}

		progress.setStepProgress(2, 2);
		return statusHolder;
	}

	private boolean sendRemoveIdentity(WMBusDeviceIdentity identity) {
		// Only the identity field of the parsed object is sent.
		RemoveWMBusIdentityCommand command = new RemoveWMBusIdentityCommand(identity.identity);
		RequestBuilder builder = new RequestBuilder(command);
		// List commands use alt-serial mode with 0 and the bridge's next send sequence, not the
		// default mode.
		builder.withAltSerial(0, bridge.nextSendSequence());
		KmpLinkLayer link = builder.build();
		KmpPacket packet = bridge.openRequestFor(bridge.getDefaultTimeoutSec(), link);
		// Success means the bridge acknowledged; no payload is read from the reply.
		return packet.isAck();
	}
}
