/*
 * Sends one start-search command to the bridge. It reports DONE on an ACK and FAILED otherwise,
 * and does not wait for any search result.
 */
package com.selvomex.readyapp.commandrunners;

import com.selvomex.meterdriver.kmp.commands.gcdcommands.StartWMBusIdentitySearchCommand;
import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.db.model.OrderCommand;
import com.selvomex.readyapp.order.status.ErrorCode;
import com.selvomex.readyapp.order.status.JobState;
import com.selvomex.readyapp.order.status.ProgressTracker;
import com.selvomex.readyapp.order.status.StatusHolder;
import app.meter.identity.RequestBuilder;
import app.telegram.model.KmpPacket;
import app.util.AppLog;

/**
 * AppInternal_StartWMBusIdSearch: tells a bridge to search for the meters on its list, which
 * SearchForMetersRunner then waits for.
 */
public class StartWMBusIdentitySearchRunner extends CommandRunner {

	private static String logTag = "StartWMBusIdentitySearchRunner";

	StartWMBusIdentitySearchRunner(KmpCommunicationDevice meter, OrderCommand command, ProgressTracker progress,
			KmpConnection bridge) {
		super(meter, command, progress, bridge);
	}

	@Override
	public StatusHolder execute() {
		StatusHolder statusHolder = new StatusHolder();
		// Progress opens at one of two, not zero, and moves to two of two after the reply or a
		// failure.
		progress.setStepProgress(1, 2);
		try {
			RequestBuilder builder = new RequestBuilder(new StartWMBusIdentitySearchCommand());
			// Uses alt serial 0 and the connection's next send sequence, as the identity list
			// runner does for its bridge commands.
			builder.withAltSerial(0, bridge.nextSendSequence());
			KmpPacket packet = bridge.openRequestFor(bridge.getDefaultTimeoutSec(), builder.build());
			// A non-ACK reply sets FAILED without an error code; only an exception adds
			// COMMUNICATION_ERROR with the flag set.
			if (packet.isAck()) statusHolder.setState(JobState.DONE);
			else statusHolder.setState(JobState.FAILED);
		} catch (Exception e) {
			AppLog.logError(logTag, "StartWMBusIdentitySearch failed", e);
			statusHolder.setStateWithErrorFlag(JobState.FAILED, ErrorCode.COMMUNICATION_ERROR, true);
		}
		progress.setStepProgress(2, 2);
		return statusHolder;
	}
}
