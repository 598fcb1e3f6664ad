/*
 * Supplies the settings for writing the BurstFlowLimitPercent register through the inherited
 * put-register flow: unit Percentage, address -2 and a two-byte value, with the number taken from
 * the job args.
 */
package com.selvomex.readyapp.commandrunners;

import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.db.model.OrderCommand;
import com.selvomex.readyapp.order.status.ProgressTracker;
import kmp.message.RegisterId;
import kmp.message.Unit;

public class PutBurstFlowLimitPercentRunner extends AbstractPutRegisterRunner {

	public PutBurstFlowLimitPercentRunner(KmpCommunicationDevice meter,
										  OrderCommand command, ProgressTracker progress,
										  KmpConnection bridge) {
		super(meter, command, progress, bridge);
	}

	@Override
	public RegisterId getRegisterType() {
		return RegisterId.BurstFlowLimitPercent;
	}

	@Override
	public Unit getDataType() {
		return Unit.Percentage;
	}

	@Override
	public int getRegisterAddress() {
		// This value goes unchanged into the NumericRegister address; the leak limit runner uses
		// the same one.
		return -2;
	}

	@Override
	public byte getValueSize() {
		return 2;
	}

}
