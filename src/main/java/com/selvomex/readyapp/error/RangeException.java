package com.selvomex.readyapp.error;

/**
 * A ProtocolException for a value that is not what was expected.
 */
public class RangeException extends ProtocolException {

	public RangeException(String message) {
		super(message);
	}
}
