/*
 * Describes the register for the AbstractPutRegisterRunner base to write: ValveThrottlePosition,
 * in Percentage, at address 0, with a one-byte value. Each getter returns a constant, and the
 * class keeps no state of its own.
 */
package com.selvomex.readyapp.commandrunners;

import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.db.model.OrderCommand;
import com.selvomex.readyapp.order.status.ProgressTracker;
import kmp.message.RegisterId;
import kmp.message.Unit;

public class ValveThrottlePositionCommandRunner extends AbstractPutRegisterRunner {
    public ValveThrottlePositionCommandRunner(KmpCommunicationDevice meter, OrderCommand job, ProgressTracker progress, KmpConnection bridge) {
        super(meter, job, progress, bridge);
    }

    @Override
    public RegisterId getRegisterType() {
        return RegisterId.ValveThrottlePosition;
    }

    @Override
    public Unit getDataType() {
        return Unit.Percentage;
    }

    @Override
    public int getRegisterAddress() {
        return 0;
    }

    @Override
    public byte getValueSize() {
        return (byte) 1;
    }
}
