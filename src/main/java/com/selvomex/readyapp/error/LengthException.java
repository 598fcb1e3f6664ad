package com.selvomex.readyapp.error;

/**
 * A ProtocolException for a value that is not what was expected.
 */
public class LengthException extends ProtocolException {

	public LengthException(String message) {
		super(message);
	}
}
