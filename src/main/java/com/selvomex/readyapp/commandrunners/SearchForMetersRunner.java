/*
 * Reads the bridge's data transport and sample intervals, then, if the transport interval is
 * supported, polls the bridge's WMBus identity list every 10 seconds until every listed identity
 * is in Tracking state or 360 seconds have passed. For each Tracking identity it also fetches the
 * last received timestamp and last RSSI and writes them onto that identity object, which belongs
 * to the DeviceStatus returned as the result. A negative list reply fails the job, a negative
 * settings reply returns at once, and any exception fails with a communication error.
 */
package com.selvomex.readyapp.commandrunners;

import com.selvomex.meterdriver.kmp.commands.gcdcommands.GetWMBusIdentityListCommand;
import com.selvomex.meterdriver.kmp.commands.gcdcommands.GetWMBusIdentityListResponse;
import com.selvomex.meterdriver.kmp.commands.gcdcommands.GetWMBusIdentitySettingsCommand;
import com.selvomex.meterdriver.kmp.commands.gcdcommands.GetWMBusIdentitySettingsResponse;
import com.selvomex.meterdriver.kmp.commands.gcdcommands.WMBusExtendedIdentity;
import com.selvomex.meterdriver.kmp.commands.gcdcommands.WMBusIdentitySetting;
import com.selvomex.meterdriver.kmp.commands.gcdcommands.WMBusIdentitySettingId;
import com.selvomex.meterdriver.kmp.commands.gcdcommands.WMBusIdentityState;
import com.selvomex.readyapp.connection.ConnectionError;
import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.db.model.OrderCommand;
import com.selvomex.readyapp.error.WrappedException;
import com.selvomex.readyapp.infrastructure.InfrastructureFormatter;
import com.selvomex.readyapp.order.status.DeviceStatus;
import com.selvomex.readyapp.order.status.ErrorCode;
import com.selvomex.readyapp.order.status.JobState;
import com.selvomex.readyapp.order.status.ProgressTracker;
import com.selvomex.readyapp.order.status.StatusHolder;
import app.meter.identity.RequestBuilder;
import app.telegram.model.KmpLinkLayer;
import app.telegram.model.KmpPacket;
import app.util.AppLog;
import com.google.common.base.Stopwatch;
import kmp.factory.RegisterIdsRequest;
import kmp.factory.RegisterListResponse;
import kmp.message.RegisterId;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SearchForMetersRunner extends CommandRunner {
	
	private static String logTag = "SearchForMetersCommandRunner";
	
	SearchForMetersRunner(KmpCommunicationDevice meter, OrderCommand command, ProgressTracker progress,
			KmpConnection bridge) {
		super(meter, command, progress, bridge);
	}


	/**
	 * Requests a single register in default mode; a negative reply throws a WrappedException,
	 * which execute's catch turns into a communication failure.
	 */
	private void readDataTransportInterval(DeviceStatus result) throws WrappedException {

		ArrayList<RegisterId> ids = new ArrayList<>();
		ids.add(RegisterId.DataTransportInterval);

		RegisterIdsRequest request = new RegisterIdsRequest(ids);
		RequestBuilder builder = new RequestBuilder(request);
		builder.withDefaultMode();

		KmpLinkLayer link = builder.build();

		KmpPacket response = bridge.openRequestFor(bridge.getDefaultTimeoutSec(), link);

		if (!response.isAck()) {
			AppLog.logVerbose(logTag, "Failed to get DataTransportInterval from Bridge");
			throw new WrappedException(ConnectionError.KmpRequestFailed);
		}

		// Only index 0 is read, since exactly one register id was requested.
		result.dataTransportInterval = (int) ((RegisterListResponse) response.command).registers.get(0).getValue();
	}

	@Override
	public StatusHolder execute() {

		AppLog.logInfo(logTag, "Waiting for " + meter.serialNumber + " to search for meters");

		StatusHolder statusHolder = new StatusHolder();
	
		try {
			
			// The loop below reports progress as tracking count out of list size, so the
			// denominator changes from 5 during a run.
			progress.setStepProgress(0, 5);
			
			DeviceStatus result = new DeviceStatus();
			result.serialNumber = meter.serialNumber;

			// Both reads run before the interval check, so a failure in either ends the job before
			// any list is polled.
			readDataTransportInterval(result);
			readDataSampleInterval(result);
			int trackingMetersCount = 0;
			// This 5 only gets the loop entered; the first list reply replaces it with the list
			// size. An empty list sets it to 0, which matches the zero count, so the job is DONE
			// on the first pass.
			int requiredMeters = 5;
			if(InfrastructureFormatter.isSupportedInterval(result.dataTransportInterval)) {
				Stopwatch stopwatch = Stopwatch.createStarted();

				List<WMBusIdentitySettingId> settingIds = new ArrayList<>();
				settingIds.add(WMBusIdentitySettingId.LastReceivedUTCTimestamp);
				settingIds.add(WMBusIdentitySettingId.LastRssi);

				// The loop ends by break on a negative list reply, on all identities tracking, or
				// on timeout, and by return on a negative settings reply.
				while (trackingMetersCount < requiredMeters) {
					GetWMBusIdentityListCommand command = new GetWMBusIdentityListCommand();
					RequestBuilder builder = new RequestBuilder(command);
					builder.withAltSerial(0, bridge.nextSendSequence());
					KmpLinkLayer link = builder.build();
					KmpPacket packet = bridge.openRequestFor(bridge.getDefaultTimeoutSec(), link);

					// If the bridge tells us something is wrong, don't try anything more
					if (!packet.isAck()) {
						// This FAILED state carries no error code and no result; progress still
						// goes to 5 of 5 after the break.
						statusHolder.setState(JobState.FAILED);
						AppLog.logInfo(logTag, "Search for meters failed");
						break;
					}
					GetWMBusIdentityListResponse response = (GetWMBusIdentityListResponse) packet.command;
					// The result holds this latest list, so settings written onto its entries
					// below appear in the returned status.
					result.wMBusExtendedIdentities = response.meters;
					requiredMeters = response.meters.size();
					// Check if this list has all our meters
					trackingMetersCount = 0;

					for (WMBusExtendedIdentity extendedIdentity : response.meters) {

						AppLog.logInfo(logTag, "Meter " + extendedIdentity.getIdentityNumber() + " is " + extendedIdentity.status.name());

						if (extendedIdentity.status == WMBusIdentityState.Tracking) {

							trackingMetersCount++;

							AppLog.logInfo(logTag, "Getting settings for: " + extendedIdentity);

							// Get the status from this meter
							GetWMBusIdentitySettingsCommand settingsCommand = new GetWMBusIdentitySettingsCommand(
									extendedIdentity, settingIds);
							RequestBuilder settingsBuilder = new RequestBuilder(settingsCommand);
							settingsBuilder.withAltSerial(0, bridge.nextSendSequence());
							KmpLinkLayer settingLink = settingsBuilder.build();
							KmpPacket settingsPacket = bridge.openRequestFor(
									bridge.getDefaultTimeoutSec(), settingLink);
							if (settingsPacket.isAck()) {
								GetWMBusIdentitySettingsResponse settingsResponse = (GetWMBusIdentitySettingsResponse) settingsPacket.command;

								for (WMBusIdentitySetting setting : settingsResponse.settings) {
									if (setting.settingId == WMBusIdentitySettingId.LastReceivedUTCTimestamp) {
										// Stored as a long on the identity's timestamp field.
										extendedIdentity.timestamp = setting.asLong();
									}
									// Received signal strength
									if (setting.settingId == WMBusIdentitySettingId.LastRssi) {
										// The RSSI byte is kept in the identity's count field.
										extendedIdentity.count = setting.asByte();
									}
								}
								AppLog.logInfo(logTag, "Got updated data: " + extendedIdentity);
							} else {
								// Returning here skips the final 5 of 5 update and attaches no
								// result, so identities read so far are not reported.
								statusHolder.setState(JobState.FAILED);
								progress.setStepProgress(2, 2);
								AppLog.logInfo(logTag, "GetWMBusIdentityList failed");
								return statusHolder;
							}
						}
					}

					// For example, 3 Tracking out of a 4-entry list reports 3 of 4.
					progress.setStepProgress(trackingMetersCount, requiredMeters);

					if (trackingMetersCount == requiredMeters) {
						statusHolder.setStateWithResult(JobState.DONE, result);
						AppLog.logInfo(logTag, "Search for meters success. Time for search: " +
								stopwatch.elapsed(TimeUnit.SECONDS) + " seconds");
						break;
					}
					// Checked only after a full pass and before sleeping, so with 10-second waits
					// plus request time the stop can land somewhat past 360 seconds; the result
					// keeps the last list seen.
					if (stopwatch.elapsed(TimeUnit.SECONDS) > 360) {
						statusHolder.setStateWithResult(JobState.TIMEOUT, result);
						AppLog.logInfo(logTag, "Search for meters timed out");
						break;
					}

					// An interrupt here throws InterruptedException, which the catch below reports
					// as a communication failure.
					Thread.sleep(10000); // check every 10 seconds

				}
			} else {
				// With an unsupported transport interval no list is read, and the result holds
				// just the serial number and the two intervals.
				statusHolder.setStateWithResult(JobState.DONE, result);
				AppLog.logDebug(logTag,"GetWMBusIdentityList success, but device has unsupported configuration");
			}
		} catch (Exception e) {
			AppLog.logError(logTag, "Search for meters failed", e);
			statusHolder.setStateWithErrorFlag(JobState.FAILED, ErrorCode.COMMUNICATION_ERROR, true);
		}

		progress.setStepProgress(5, 5);
		return statusHolder;
	}

	private void readDataSampleInterval(DeviceStatus result) throws WrappedException {

		// execute always passes a new DeviceStatus, so this check only guards other callers.
		if (result == null) {
			throw new IllegalArgumentException("Missing result object");
		}

		ArrayList<RegisterId> ids = new ArrayList<>();
		ids.add(RegisterId.DataSampleIntervalDefault);
		RegisterIdsRequest request = new RegisterIdsRequest(ids);
		RequestBuilder builder = new RequestBuilder(request);
		builder.withDefaultMode();

		KmpLinkLayer link = builder.build();

		KmpPacket response = bridge.openRequestFor(bridge.getDefaultTimeoutSec(), link);

		if (!response.isAck()) {
			AppLog.logVerbose(logTag, "Failed to get DataSampleIntervalDefault from Bridge");
			throw new WrappedException(ConnectionError.KmpRequestFailed);
		}

		// Only index 0 is read, since one register id was requested.
		result.dataSampleIntervalDefault = (int) ((RegisterListResponse) response.command).registers.get(0).getValue();
	}
}
