/*
 * Builds and parses the request for the current 3-wire timing parameters: the whole payload is the
 * single GetThreeWireTimingParameters sub command byte, which writePayload emits and readPayload
 * verifies. GetThreeWireTimingParametersResponse uses the same sub command id and reads the
 * 20-byte reply.
 */
package com.selvomex.meterdriver.kmp.commands.mtucommand;

import app.telegram.model.CommandId;
import app.telegram.model.CommandWithEnumId;
import app.telegram.model.KmpBuffer;

/**
 * <code>GetThreeWireTimingParametersCommand</code>
 */
public class GetThreeWireTimingParametersCommand extends CommandWithEnumId {

	/**
	 * The sub command id to use
	 */
	public final SubCommandId subCommandId = SubCommandId.GetThreeWireTimingParameters;

	/**
	 * Default constructor which creates a new GetThreeWireTimingParametersCommand.
	 */
	public GetThreeWireTimingParametersCommand() {
		super(CommandId.MTUCommand);
	}

	@Override
	protected void readPayload(KmpBuffer data) throws Exception {
		if (data == null) {
			throw new IllegalArgumentException("data");
		}

		// One byte is enough because the payload holds nothing but the sub command id, and
		// requireAvailable must pass before expectSubCommand reads it.
		data.requireAvailable(1);

		data.expectSubCommand(subCommandId);
	}

	@Override
	protected void writePayload(KmpBuffer data) {
		if (data == null) {
			throw new IllegalArgumentException("data");
		}

		data.writeByteEnum(subCommandId);
	}

	@Override
	public String toString() {
		return String.format("%s, subCommandId = %X", super.toString(), subCommandId.convert());
	}
}
