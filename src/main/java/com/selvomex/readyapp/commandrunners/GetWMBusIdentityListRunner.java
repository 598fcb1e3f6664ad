/*
 * Gathers a bridge's status in three request/reply exchanges on one connection: a register read,
 * the identity list command and the connection status command. Each reply must be an ACK,
 * otherwise a WrappedException stops the sequence. The values go into one DeviceStatus, which
 * becomes the result only after all three exchanges succeed. Any exception, including a failed
 * cast of a reply, ends as FAILED with a communication error and the flag set.
 */
package com.selvomex.readyapp.commandrunners;

import com.selvomex.meterdriver.kmp.commands.gcdcommands.GetWMBusIdentityListCommand;
import com.selvomex.meterdriver.kmp.commands.gcdcommands.GetWMBusIdentityListResponse;
import com.selvomex.meterdriver.kmp.commands.gcdcommands.SystemConnectionStatusCommand;
import com.selvomex.meterdriver.kmp.commands.gcdcommands.SystemConnectionStatusResponse;
import com.selvomex.readyapp.connection.ConnectionError;
import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.db.model.OrderCommand;
import com.selvomex.readyapp.error.WrappedException;
import com.selvomex.readyapp.order.status.DeviceStatus;
import com.selvomex.readyapp.order.status.ErrorCode;
import com.selvomex.readyapp.order.status.JobState;
import com.selvomex.readyapp.order.status.ProgressTracker;
import com.selvomex.readyapp.order.status.StatusHolder;
import app.meter.identity.RequestBuilder;
import app.telegram.model.KmpPacket;
import app.util.AppLog;
import kmp.factory.RegisterIdsRequest;
import kmp.factory.RegisterListResponse;
import kmp.message.KmpRegister;
import kmp.message.RegisterId;

import java.util.Arrays;

/**
 * AppInternal_GetWmbusIdList: reads a bridge's operation state and data intervals, its wM-Bus
 * identity list and the times of its last server connection (started, established, succeeded), and
 * reports them as the bridge's DeviceStatus.
 */
public class GetWMBusIdentityListRunner extends CommandRunner {

	private static String logTag = "GetWMBusIdentityListRunner";

	GetWMBusIdentityListRunner(KmpCommunicationDevice meter, OrderCommand command, ProgressTracker progress,
			KmpConnection bridge) {
		super(meter, command, progress, bridge);
	}

	@Override
	public StatusHolder execute() {
		StatusHolder statusHolder = new StatusHolder();
		// Starts at zero of two. One of two follows the register read, and two of two is set after
		// both success and failure.
		progress.setStepProgress(0, 2);
		try {
			DeviceStatus result = new DeviceStatus();
			// Tags the status with the serial number of the device this runner was created for.
			result.serialNumber = meter.serialNumber;

			RequestBuilder registers = new RequestBuilder(new RegisterIdsRequest(Arrays.asList(
					RegisterId.OperationState, RegisterId.DataTransportInterval, RegisterId.DataSampleIntervalDefault)));
			registers.withDefaultMode();
			KmpPacket values = bridge.openRequestFor(bridge.getDefaultTimeoutSec(), registers.build());
			// A non-ACK reply is turned into an exception so the catch below reports it; the casts
			// that follow treat an ACK as carrying the expected response type.
			if (!values.isAck()) throw new WrappedException(ConnectionError.KmpRequestFailed);
			// Registers are matched by id, so their order in the reply does not matter. A register
			// missing from the reply leaves its DeviceStatus field at its default.
			for (KmpRegister register : ((RegisterListResponse) values.command).registers) {
				// The cast to int drops any fractional part of the register value.
				if (register.registerId == RegisterId.OperationState) result.operationState = (int) register.getValue();
				if (register.registerId == RegisterId.DataTransportInterval) result.dataTransportInterval = register.getValue();
				if (register.registerId == RegisterId.DataSampleIntervalDefault) result.dataSampleIntervalDefault = register.getValue();
			}
			progress.setStepProgress(1, 2);

			RequestBuilder list = new RequestBuilder(new GetWMBusIdentityListCommand());
			// Addressed with alt serial 0, and each command takes a fresh send sequence number
			// from the connection just before it is built.
			list.withAltSerial(0, bridge.nextSendSequence());
			KmpPacket packet = bridge.openRequestFor(bridge.getDefaultTimeoutSec(), list.build());
			if (!packet.isAck()) throw new WrappedException(ConnectionError.KmpRequestFailed);
			result.wMBusExtendedIdentities = ((GetWMBusIdentityListResponse) packet.command).meters;

			RequestBuilder connection = new RequestBuilder(new SystemConnectionStatusCommand());
			connection.withAltSerial(0, bridge.nextSendSequence());
			KmpPacket times = bridge.openRequestFor(bridge.getDefaultTimeoutSec(), connection.build());
			if (!times.isAck()) throw new WrappedException(ConnectionError.KmpRequestFailed);
			SystemConnectionStatusResponse status = (SystemConnectionStatusResponse) times.command;
			// The reply's names differ from the status fields: the established time goes to
			// internetTime and the succeeded time to ackTime.
			result.connectionStartTime = status.startedTimeStamp;
			result.internetTime = status.conEstablishedTimeStamp;
			result.ackTime = status.succeededTimeStamp;

			statusHolder.setStateWithResult(JobState.DONE, result);
		} catch (Exception e) {
			AppLog.logError(logTag, "GetWMBusIdentityList failed", e);
			// The flag is passed as true for every exception here, whatever its type.
			statusHolder.setStateWithErrorFlag(JobState.FAILED, ErrorCode.COMMUNICATION_ERROR, true);
		}
		progress.setStepProgress(2, 2);
		return statusHolder;
	}
}
