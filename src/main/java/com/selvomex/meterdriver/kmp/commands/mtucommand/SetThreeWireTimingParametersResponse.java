/*
 * Acknowledges a SetThreeWireTimingParametersCommand. That command sends voltage level, mode,
 * timing-set handling and four int timings, but the reply holds only the
 * SetThreeWireTimingParameters sub command byte. readPayload checks it with expectSubCommand and
 * writePayload emits it, so no status or echoed parameters are available here.
 */
package com.selvomex.meterdriver.kmp.commands.mtucommand;

import app.telegram.model.CommandId;
import app.telegram.model.CommandWithByteId;
import app.telegram.model.KmpBuffer;

/**
 * <code>SetThreeWireTimingParametersResponse</code>, the response to a <code>SetThreeWireTimingParametersCommand</code>
 * 
 */
public class SetThreeWireTimingParametersResponse extends CommandWithByteId {

    /**
     * The sub command id to use
     */
    public final SubCommandId subCommandId = SubCommandId.SetThreeWireTimingParameters;

    /**
     * Default constructor which creates a new
     * SetThreeWireTimingParametersResponse.
     */
    public SetThreeWireTimingParametersResponse() {
        super(CommandId.MTUCommand);
    }

    @Override
    protected void readPayload(KmpBuffer data) throws Exception {
        data.expectSubCommand(this.subCommandId);
    }

    @Override
    protected void writePayload(KmpBuffer data) {
        data.writeByteEnum(this.subCommandId);
    }

    @Override
    public String toString() {
        return String
            .format("%s, subCommandId = %X", super.toString(), this.subCommandId.convert());
    }

}
