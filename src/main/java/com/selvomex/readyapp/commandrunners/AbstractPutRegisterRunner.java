/*
 * Writes one integer from the job args into a meter register and reports the outcome as a job
 * status. execute parses the value, asks the subclass hooks for the register id, unit, value size
 * and address, and sends one put request over the bridge. An acknowledged reply gives DONE, a
 * negative reply gives FAILED with a set-value error, and any exception gives FAILED with a
 * communication error. Progress is reported as 0, 1 and 2 of 2 around the send.
 */
package com.selvomex.readyapp.commandrunners;

import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.db.model.OrderCommand;
import com.selvomex.readyapp.error.WrappedException;
import com.selvomex.readyapp.identity.IntValueHolder;
import com.selvomex.readyapp.mapper.GsonProvider;
import com.selvomex.readyapp.order.status.ErrorCode;
import com.selvomex.readyapp.order.status.JobState;
import com.selvomex.readyapp.order.status.ProgressTracker;
import com.selvomex.readyapp.order.status.StatusHolder;
import app.meter.identity.RequestBuilder;
import app.telegram.model.KmpLinkLayer;
import app.telegram.model.KmpPacket;
import app.util.AppLog;
import kmp.factory.PutRegisterRequest;
import kmp.message.NumericRegister;
import kmp.message.RegisterId;
import kmp.message.Unit;

public abstract class AbstractPutRegisterRunner extends CommandRunner {
	
	private static String logTag = "PutRegisterCommandRunner";

	protected AbstractPutRegisterRunner(KmpCommunicationDevice meter, OrderCommand command,
			ProgressTracker progress, KmpConnection bridge) {
		super(meter, command, progress, bridge);
	}

	@Override
	public StatusHolder execute() {

		AppLog.logInfo(logTag, "PutRegister("+job.optionName+", "+job.args+") - SN: " + meter.serialNumber);

		progress.setStepProgress(0, 2);
		StatusHolder statusHolder = new StatusHolder();

		try {
			// If the args yield no object, reading value throws, and the catch below reports a
			// communication failure.
			int kIntValue = GsonProvider.getGson().fromJson(job.args, IntValueHolder.class).value;

			boolean success = sendPutRegister(getRegisterType(), getDataType(), getValueSize(), getRegisterAddress(), kIntValue);

			AppLog.logInfo(logTag, "PutRegister succeeded: "+success);

			progress.setStepProgress(1, 2);

			if (success) {
				statusHolder.setState(JobState.DONE);
			} else {
				statusHolder.setStateWithError(JobState.FAILED, ErrorCode.COULD_NOT_SET_VALUE);
			}
		} catch (Exception e) {
			// The flag is set only for a WrappedException, so parse errors and other runtime
			// exceptions get the same code with the flag cleared.
			statusHolder.setStateWithErrorFlag(JobState.FAILED, ErrorCode.COMMUNICATION_ERROR,
					e instanceof WrappedException);
		}

		progress.setStepProgress(2, 2);
		return statusHolder;
	}

  /**
   * The reply is awaited with the bridge's default timeout, and only its acknowledgement bit is
   * used; no register data is read back.
   */
  private boolean sendPutRegister(RegisterId registerId, Unit unit, byte valueSize, int address, int value) {
		PutRegisterRequest putRegisterRequest = new PutRegisterRequest(new NumericRegister
				(registerId, unit, valueSize, address, value));
		RequestBuilder builder = new RequestBuilder(putRegisterRequest);
		builder.withDefaultMode();
		KmpLinkLayer link = builder.build();
		KmpPacket packet = bridge.openRequestFor(bridge.getDefaultTimeoutSec(), link);
		return packet.isAck();
	}

	/**
	 * Subclasses supply these four values, read once per execute as send arguments in the order
	 * type, unit, size, address.
	 */
	public abstract RegisterId getRegisterType();

	public abstract Unit getDataType();

	public abstract int getRegisterAddress();

	public abstract byte getValueSize();
}
