/*
 * Acknowledges a SetRegisterFormatCommand. That command sends a register id, a mask and a
 * RegisterFormat, but this reply's payload is only the SetRegisterFormat sub command byte.
 * readPayload just verifies that byte and writePayload just emits it, so the response carries no
 * result fields.
 */
package com.selvomex.meterdriver.kmp.commands.mtucommand;

import app.telegram.model.CommandId;
import app.telegram.model.CommandWithByteId;
import app.telegram.model.KmpBuffer;

/**
 * <code>SetRegisterFormatResponse</code>, the response to a <code>SetRegisterFormatCommand</code>
 * 
 */
public class SetRegisterFormatResponse extends CommandWithByteId {

	/**
	 * The sub command id to use
	 */
	public final SubCommandId subCommandId = SubCommandId.SetRegisterFormat;

	/**
	 * Default constructor which creates a new SetRegisterFormatResponse.
	 */
	public SetRegisterFormatResponse() {
		super(CommandId.MTUCommand);
	}

	@Override
	protected void readPayload(KmpBuffer data) throws Exception {
		if (data == null) {
			throw new IllegalArgumentException("data");
		}

		data.expectSubCommand(subCommandId);
	}

	@Override
	protected void writePayload(KmpBuffer data) {
		if (data == null) {
			throw new IllegalArgumentException("data");
		}

		// Emitting only the sub command byte matches what readPayload consumes, so a written
		// response reads back in full.
		data.writeByteEnum(subCommandId);
	}

	@Override
	public String toString() {
		return String.format("%s, subCommandId = %X", super.toString(), subCommandId.convert());
	}
}
