/*
 * Supplies the settings for writing the AmbientTempHighLimit register through the inherited
 * put-register flow: unit C, address 0 and a one-byte value, with the number itself taken from the
 * job args.
 */
package com.selvomex.readyapp.commandrunners;

import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.db.model.OrderCommand;
import com.selvomex.readyapp.order.status.ProgressTracker;
import kmp.message.RegisterId;
import kmp.message.Unit;

public class PutAmbientTempHighLimitRunner extends AbstractPutRegisterRunner {

	public PutAmbientTempHighLimitRunner(KmpCommunicationDevice meter,
										 OrderCommand command, ProgressTracker progress,
										 KmpConnection bridge) {
		super(meter, command, progress, bridge);
	}

	@Override
	public RegisterId getRegisterType() {
		return RegisterId.AmbientTempHighLimit;
	}

	@Override
	public Unit getDataType() {
		return Unit.C;
	}

	@Override
	public int getRegisterAddress() {
		return 0;
	}

	@Override
	public byte getValueSize() {
		// The job's integer is sent with this size; no range check is made here before writing.
		return 1;
	}
}
