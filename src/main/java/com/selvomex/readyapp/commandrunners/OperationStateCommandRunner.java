/*
 * Describes one register for the AbstractPutRegisterRunner base to write: OperationState, a plain
 * number at address 0 held in one byte. Each getter returns a constant and the class keeps no
 * state of its own.
 */
package com.selvomex.readyapp.commandrunners;

import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.db.model.OrderCommand;
import com.selvomex.readyapp.order.status.ProgressTracker;
import kmp.message.RegisterId;
import kmp.message.Unit;

public class OperationStateCommandRunner extends AbstractPutRegisterRunner {
    public OperationStateCommandRunner(KmpCommunicationDevice meter, OrderCommand job, ProgressTracker progress, KmpConnection bridge) {
        super(meter, job, progress, bridge);
    }

    @Override
    public RegisterId getRegisterType() {
        return RegisterId.OperationState;
    }

    @Override
    public Unit getDataType() {
        return Unit.number;
    }

    @Override
    public int getRegisterAddress() {
        return 0;
    }

    @Override
    public byte getValueSize() {
        // A size of 1 means a single byte, so any value for this register must fit in one byte.
        return 1;
    }
}
