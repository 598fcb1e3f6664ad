package com.selvomex.meterdriver.kmp.commands.mtucommand;

import app.telegram.model.CommandId;
import app.telegram.model.CommandWithEnumId;
import app.telegram.model.KmpBuffer;

/**
 * The <code>ForceThreeWireReadingCommand</code> is sent when a reading should
 * be forced using a 3-wire interface.
 * 
 */
public class ForceThreeWireReadingCommand extends CommandWithEnumId {

    /**
     * The sub command id to use
     */
    public final SubCommandId subCommandId = SubCommandId.ForceThreeWireReading;

    /**
     * Constructs a new ForceThreeWireReadingCommand.
     */
    public ForceThreeWireReadingCommand() {
        super(CommandId.MTUCommand);
    }

    @Override
    protected void readPayload(KmpBuffer data) throws Exception {
        if (data == null) {
            throw new IllegalArgumentException("data");
        }

        // The command carries only the sub command byte, so one byte is enough.
        data.requireAvailable(1);

        data.expectSubCommand(this.subCommandId);
    }

    @Override
    protected void writePayload(KmpBuffer data) {
        if (data == null) {
            throw new IllegalArgumentException("data");
        }

        // The body is just the sub command byte. ForceThreeWireReadingResponse answers it with the
        // same id.
        data.writeByteEnum(subCommandId);
    }

    @Override
    public String toString() {
        return String
            .format("%s, subCommandId = %X", super.toString(), this.subCommandId.convert());
    }

}
